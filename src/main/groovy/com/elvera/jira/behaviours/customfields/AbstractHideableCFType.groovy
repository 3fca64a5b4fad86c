/*
 * A Jira text custom field type that asks the behaviour configuration whether the field is hidden
 * for a given issue and request action. When the field is hidden, rendering shows a replacement
 * value, creates and updates store nothing, and reads outside indexing return the replacement. The
 * private isHidden check drives all of these paths. A thread-local flag records whether the last
 * read was hidden, and rendering clears it. Changelog methods return no text.
 */
package com.elvera.jira.behaviours.customfields

import com.atlassian.jira.issue.Issue
import com.atlassian.jira.issue.customfields.converters.StringConverter
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister
import com.atlassian.jira.issue.fields.CustomField
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem
import com.atlassian.jira.security.JiraAuthenticationContext
import com.atlassian.jira.security.PermissionManager
import com.elvera.jira.groovy.Behaviour
import com.elvera.jira.groovy.BehaviourManager
import webwork.action.ServletActionContext

/**
 * A text custom field type whose value can be hidden by behaviours.
 *
 * Server-side validators receive the issue 'id' and return the computed
 * properties keyed by the field id.
 */
abstract class AbstractHideableCFType<T> extends RenderableTextCFType {

    BehaviourManager bh
    JiraAuthenticationContext jiraAuthenticationContext
    PermissionManager permissionManager

    AbstractHideableCFType(CustomFieldValuePersister customFieldValuePersister,
               StringConverter stringConverter,
               GenericConfigManager genericConfigManager,
               BehaviourManager bh,
               JiraAuthenticationContext jiraAuthenticationContext,
               PermissionManager permissionManager) {
        super(customFieldValuePersister, stringConverter, genericConfigManager)
        this.bh = bh
        this.jiraAuthenticationContext = jiraAuthenticationContext
        this.permissionManager = permissionManager
    }

    private boolean isHidden(Issue issue, CustomField field) {
        // A missing request or 'action' parameter gives 0, and a value such as '21' is converted
        // to the integer 21.
        int actionId = (ServletActionContext.getRequest()?.getParameter('action') ?: 0) as Integer

        // Groovy treats 0 as false, so a missing action is looked up as -1.
        Behaviour behaviour = bh.getBehaviour(issue, actionId ?: -1)
        Map validators = behaviour.getValidators()
        // A 'server' validator replaces the configured map with the validator's result, computed
        // for the issue id passed as a string.
        if (validators[field.getId()]?.getAt('validator') == 'server') {
            validators = bh.runValidator(field.getId(), [id: issue.getId() as String])
        }

        // A missing field entry or 'hidden' key counts as not hidden, and parseBoolean accepts
        // only 'true', ignoring case.
        String bHidden = (validators[field.getId()]?.getAt('hidden') ?: 'false') as String
        return Boolean.parseBoolean(bHidden)
    }

    /**
     * Replaces the field's value with a custom value if needed
     */
    @Override
    Map getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        Map params = super.getVelocityParameters(issue, field, fieldLayoutItem)
        // When the issue is null or has no issue type, the visibility check is skipped and
        // 'hidden' is left unset.
        if (issue?.getIssueType()) {
            boolean hidden = isHidden(issue, field)
            if (hidden) {
                params.put('value', getFieldHiddenValue())
                params.put('hidden', true)
            } else {
                params.put('hidden', false)
            }
        }
        // The flag is cleared after every render, whatever the branch, so it does not carry over
        // to later work on the same thread.
        ThreadLocalHiddenValue.set(null)

        return params
    }

    /**
     * Stores the value only when the field is not hidden
     */
    @Override
    void createValue(CustomField field, Issue issue, String value) {
        // A hidden field's submitted value is dropped without any error.
        if (!isHidden(issue, field)) {
            super.createValue(field, issue, value)
        }
    }

    @Override
    void updateValue(CustomField field, Issue issue, String value) {
        if (!isHidden(issue, field)) {
            super.updateValue(field, issue, value)
        }
    }

    @Override
    String getValueFromIssue(CustomField field, Issue issue) {
        // The index must hold the real value, so the call stack is scanned for Jira's custom field
        // indexer.
        StackTraceElement[] trace = Thread.currentThread().getStackTrace()
        boolean indexing = trace.any { StackTraceElement element ->
           element.getClassName() == 'com.atlassian.jira.issue.index.indexers.impl.DefaultCustomFieldIndexer'
        }
        if (!indexing && isHidden(issue, field)) {
            // outside indexing, a hidden field yields its hidden value
            ThreadLocalHiddenValue.set(true)
            return getFieldHiddenValue()
        }
        ThreadLocalHiddenValue.set(false)
        return super.getValueFromIssue(field, issue)
    }

    /**
     * The changelog records no text for this field.
     */
    @Override
    String getChangelogString(CustomField field, String value) {
        return ''
    }

    @Override
    String getChangelogValue(CustomField field, String value) {
        return ''
    }

    /**
     * Override this method to supply the value shown in place of a hidden field's value
     */
    String getFieldHiddenValue() {
        // With this default, a hidden field renders and reads as null.
        return null
    }
}
