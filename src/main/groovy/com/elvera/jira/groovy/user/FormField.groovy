/*
 * One field of the form that a behaviour script works on. Values come from the script's form
 * contents; each setter records its value and sets a change flag, and FieldBehaviours.toMap
 * returns only what was changed.
 */
package com.elvera.jira.groovy.user

import com.atlassian.jira.ComponentManager
import com.atlassian.jira.issue.IssueFieldConstants

class FormField {
    String fieldId
    FieldBehaviours behaviours

    def formValue
    String title
    String helpText
    boolean valid
    boolean required
    boolean readOnly
    boolean hidden
    def fieldOptions
    def overlay

    boolean valueChanged, titleChanged, helpTextChanged, validityChanged, removeValidityChanged
    boolean readOnlyChanged, requiredChanged, fieldOptionsChanged, hiddenChanged, overlayChanged

    FormField(String fieldId, FieldBehaviours behaviours) {
        this.fieldId = fieldId
        this.behaviours = behaviours
    }

    /** The submitted value, or the one a script set. */
    def getFormValue() { valueChanged ? formValue : behaviours.formContents?.get(fieldId) }

    void setFormValue(value) { formValue = value; valueChanged = true }

    /** The objects behind the form value: components, versions and users are looked up by their ids or names. */
    def getValue() {
        def value = getFormValue()
        ComponentManager cm = ComponentManager.getInstance()
        switch (fieldId) {
            case IssueFieldConstants.COMPONENTS: return ids(value).collect { cm.getProjectManager().getComponent(it) }.findAll()
            case [IssueFieldConstants.FIX_FOR_VERSIONS, IssueFieldConstants.AFFECTED_VERSIONS]: return ids(value).collect { cm.getProjectManager().getVersion(it) }.findAll()
            case [IssueFieldConstants.ASSIGNEE, IssueFieldConstants.REPORTER]: return value ? cm.getUserUtil().getUser(value as String) : null
            default: return value
        }
    }

    private static List<Long> ids(value) {
        (value == null || value == '' ? [] : value instanceof Collection ? value : [value]).collect { it as Long }
    }

    void setError(String message) { setTitle(message); setValid(false) }

    void clearError() { setTitle(''); removeValidityChanged = true }

    void setTitle(String title) { this.title = title; titleChanged = true }

    void setHelpText(String helpText) { this.helpText = helpText; helpTextChanged = true }

    void setValid(boolean valid) { this.valid = valid; validityChanged = true }

    void setRequired(boolean required) { this.required = required; requiredChanged = true }

    void setReadOnly(boolean readOnly) { this.readOnly = readOnly; readOnlyChanged = true }

    void setHidden(boolean hidden) { this.hidden = hidden; hiddenChanged = true }

    void setFieldOptions(fieldOptions) { this.fieldOptions = fieldOptions; fieldOptionsChanged = true }

    void setOverlay(overlay) { this.overlay = overlay; overlayChanged = true }

    String toString() { "FormField(${fieldId})" }
}
