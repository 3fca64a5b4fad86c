/*
 * Scripted field behaviours for a JIRA issue form: most methods read the value of the field named
 * by fieldChanged and change other fields' values, required, read-only, hidden or error state
 * through FormField objects from getFieldById or getFieldByName. getAllFields gathers a fixed set
 * of system and custom fields, so several methods can apply one flag to all of them at once. Some
 * methods also look up users, components, issues and custom fields through ComponentManager. The
 * methods share only the logger, the component manager and the two field lists.
 */
package com.elvera.jira.groovy.user

import com.atlassian.crowd.embedded.api.User
import com.atlassian.jira.ComponentManager
import com.atlassian.jira.issue.CustomFieldManager
import com.atlassian.jira.issue.IssueFieldConstants
import com.atlassian.jira.issue.MutableIssue
import com.atlassian.jira.project.ProjectManager
import org.apache.log4j.Category

/**
 * A sample showing how field behaviours can be scripted.
 */
class Sample extends FieldBehaviours {

    Category log = Category.getInstance(Sample)
    ComponentManager componentManager = ComponentManager.getInstance()

    /**
     * System field ids used by getAllFields, which drops assignee from them.
     */
    List sysFields = [IssueFieldConstants.ASSIGNEE, IssueFieldConstants.SUMMARY, IssueFieldConstants.PRIORITY, IssueFieldConstants.COMPONENTS, IssueFieldConstants.DESCRIPTION, IssueFieldConstants.REPORTER, IssueFieldConstants.DUE_DATE, IssueFieldConstants.AFFECTED_VERSIONS, IssueFieldConstants.FIX_FOR_VERSIONS, IssueFieldConstants.ENVIRONMENT, IssueFieldConstants.TIMETRACKING, IssueFieldConstants.ISSUE_LINKS]
    /**
     * Custom fields are resolved by display name through getFieldByName, not by id.
     */
    List custFields = ["UserFieldA", "SomeDate", "SelectList", "Multi User Picker", "CascadingSelect", "RadioButtons", "Checkboxes"]

    /**
     * Copies the lead of the first selected component into UserFieldA, so with components [A, B]
     * selected it gets A's lead.
     */
    void setFieldToComponentLead() {
        FormField formComponent = getFieldById(fieldChanged)
        FormField formUserField = getFieldByName("UserFieldA")

        // Groovy treats both null and an empty list as false, so either case takes the branch that
        // clears UserFieldA.
        List components = formComponent.getValue() as List
        if (components) {
            formUserField.setFormValue(components.first().lead)
        } else {
            formUserField.setFormValue('')
        }
    }

    /**
     * Use getFormValue, setValue etc to access and manipulate fields
     */
    void requireFixVersions() {
        FormField formResolution = getFieldById(fieldChanged)

        log.debug("fixVersions: " + getFieldById("fixVersions"))

        // Only a resolution value of "1" makes fixVersions required; any other value, including
        // empty, sets it back to optional, so the flag follows every change.
        if (formResolution.getFormValue() == "1") {
            getFieldById("fixVersions").setRequired(true)
        } else {
            getFieldById("fixVersions").setRequired(false)
        }

    }

    private List getAllFields() {
        List rt = []
        (sysFields-"assignee").each { String sysFieldName ->  rt.add(getFieldById(sysFieldName))}
        custFields.each { String custFieldName ->  rt.add(getFieldByName(custFieldName))}
        rt
    }

    void setEverythingWritable() {
        // Only "admin" leaves the fields writable; any other value, including empty, makes all 18
        // read-only.
        Boolean isAdmin = (getFieldById(fieldChanged).getFormValue() == "admin")
        getAllFields().each { FormField f ->
            f.setReadOnly(!isAdmin)
        }
    }

    void setAllOptional() {
        // There is no else branch, so any other value leaves the required flags as they were.
        if (getFieldById(fieldChanged).getFormValue() == 'sampleuser') {
            getAllFields().each { FormField f ->
                f.setRequired(false)
            }
        }
    }

    void setEverythingVisible() {
        // Every field in getAllFields is hidden unless the changed field holds "admin".
        Boolean isMe = (getFieldById(fieldChanged).getFormValue() == "admin")
        getAllFields().each { FormField f ->
            f.setHidden(!isMe)
        }
    }

    void setAllInError() {
        Boolean isMe = (getFieldById(fieldChanged).getFormValue() == "admin")
        // "admin" clears each error; any other value puts the same error on all 18 fields.
        getAllFields().each { FormField f ->
            isMe ? f.clearError() : f.setError("This is a test error")
        }
    }

    void setDefaultValues() {
        boolean isMe = getFieldById(fieldChanged).getFormValue() == "admin"

        // Single-value fields take strings, while components and versions take lists of ids as
        // strings.
        getFieldById(IssueFieldConstants.SUMMARY).setFormValue("this is the summary")

        getFieldById(IssueFieldConstants.PRIORITY).setFormValue("1")
        getFieldById(IssueFieldConstants.DUE_DATE).setFormValue("29/Jan/11")
        getFieldById(IssueFieldConstants.ASSIGNEE).setFormValue("admin")
        getFieldById(IssueFieldConstants.REPORTER).setFormValue("sampleuser")
        getFieldById(IssueFieldConstants.ENVIRONMENT).setFormValue("this is the env field")
        getFieldById(IssueFieldConstants.DESCRIPTION).setFormValue("this is the desc field")
        getFieldById(IssueFieldConstants.TIMETRACKING).setFormValue("1w")

        getFieldById(IssueFieldConstants.COMPONENTS).setFormValue(["10000", "10010"])
        getFieldById(IssueFieldConstants.AFFECTED_VERSIONS).setFormValue(["10000", "10001"])
        getFieldById(IssueFieldConstants.FIX_FOR_VERSIONS).setFormValue(["10002"])

        getFieldByName("UserFieldA").setFormValue("admin")
        getFieldByName("RadioButtons").setFormValue("Rad1")
        getFieldByName("Checkboxes").setFormValue(["Val1", "Val2"])
        // Subcomponent is not in custFields, so the bulk methods never touch it.
        getFieldByName("Subcomponent").setFormValue("Lemons")
        getFieldByName("SomeDate").setFormValue("29/Jan/11")
    }

    /**
     * An empty value returns without any change; an unknown user gets an error and returns early,
     * so the valid flag and title are reset only for a user that exists.
     */
    void checkValidJiraUser() {

        log.info("Form: ${this.formContents.inspect()}")
        log.info("FieldChanged: ${fieldChanged}")
        log.info("Field contents: " + formContents[fieldChanged])

        FormField formField = getFieldById(fieldChanged)
        log.info("formField: ${formField}")

        String formValue = formField.getFormValue()
        User user = null

        if (formValue) {

            user = componentManager.getUserUtil().getUser(formValue)
            if (!user) {
                formField.setError ('"' + formField.getFormValue() + '" is not a valid JIRA user.')
                return
            }
            log.debug("user:" + user.displayName)
            // Clears any error left by an earlier invalid entry.
            formField.setError('')
            formField.setValid(true)
            formField.setTitle('')

        }

    }

    /**
     * With "abcdefghi" (9 characters) the error is set, and a 10-character value clears it; an
     * empty value leaves the current error state alone.
     */
    void checkMinLength() {

        log.info("Form: ${this.formContents.inspect()}")
        log.info("FieldChanged: ${fieldChanged}")
        log.info("Field contents: " + formContents[fieldChanged])

        FormField formField = getFieldById(fieldChanged)
        log.info("formField: ${formField}")

        String formValue = formField.getFormValue()

        if (formValue) {

            if (formValue.length() < 10) {
                formField.setError("Ten characters minimum please.")
            }
            else {
                formField.clearError()
            }

        }

    }


    /**
     * Treats the changed field's value as a component id; Sponsor is writable only when that
     * component is named "Component 1".
     */
    void setSponsorWritable() {

        FormField formField = getFieldById(fieldChanged)
        String formValue = formField.getFormValue()
        FormField sponsorField = getFieldByName("Sponsor")

        if (formValue) {

            ProjectManager projectManager = ComponentManager.getInstance().getProjectManager()
            // The safe-navigation call gives null for an unknown id, which counts as the wrong
            // component and locks Sponsor.
            boolean isRightComponent = projectManager.getComponent(formValue as Long)?.get("name") == "Component 1"
            sponsorField.setReadOnly(!isRightComponent )

            // only necessary on an edit form. Value will be empty this on create issue.
            if (!isRightComponent) {

                // An id in the form marks an edit, so the stored Sponsor value replaces what was
                // typed; on create, Sponsor is cleared instead.
                if (formContents["id"]) {

                    MutableIssue originalIssue = componentManager.getIssueManager().getIssueObject(formContents["id"] as Long)

                    // get the orig value from the DB
                    CustomFieldManager customFieldManager  = componentManager.getCustomFieldManager()
                    // Uses the first custom field named Sponsor if several share the name.
                    String origValue = originalIssue.getCustomFieldValue(customFieldManager.getCustomFieldObjectsByName("Sponsor")[0])
                    sponsorField.setFormValue(origValue)
                    
                } else {

                    sponsorField.setFormValue('')

                }

            }
        }
    }


    void init() {
        // nothing to initialise
    }

    void setCommentLevel() {
        // restrict the comment visibility to a role and make a comment mandatory
        FormField formField = getFieldById("commentLevel")

        // Sets a fixed visibility value and then locks the field so the user cannot change it.
        formField.setFormValue("role:10001")
        formField.setReadOnly(true)
        getFieldById("comment").setRequired(true)
    }

    void setGroupField() {
        FormField formField = getFieldByName("GroupField")
        User currentUser = componentManager.getJiraAuthenticationContext().getUser()
        // Members of GRP1 get GRP1; every other user gets GRP2.
        if (currentUser.inGroup("GRP1")) {
            formField.setFormValue ("GRP1")
        } else {
            formField.setFormValue ("GRP2")
        }
    }
}
