/* Stand-in for the host's text custom field type (the host program is not rebuilt): values are kept by the value persister. */
package com.atlassian.jira.issue.customfields.impl

import com.atlassian.jira.issue.Issue
import com.atlassian.jira.issue.customfields.converters.StringConverter
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType
import com.atlassian.jira.issue.fields.CustomField
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor

class RenderableTextCFType {
    CustomFieldValuePersister customFieldValuePersister
    CustomFieldTypeModuleDescriptor descriptor

    /**
     * Keeps only the persister and drops the string converter and config manager, which JIRA's
     * type keeps.
     */
    RenderableTextCFType(CustomFieldValuePersister customFieldValuePersister, StringConverter stringConverter, GenericConfigManager genericConfigManager) {
        this.customFieldValuePersister = customFieldValuePersister
    }

    void init(CustomFieldTypeModuleDescriptor descriptor) { this.descriptor = descriptor }

    protected PersistenceFieldType getDatabaseType() { PersistenceFieldType.TYPE_LIMITED_TEXT }

    Map getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        [customField: field, issue: issue, value: issue ? getValueFromIssue(field, issue) : null]
    }

    void createValue(CustomField field, Issue issue, String value) {
        customFieldValuePersister.createValues(field, issue.getId(), getDatabaseType(), [value])
    }

    void updateValue(CustomField field, Issue issue, String value) {
        customFieldValuePersister.updateValues(field, issue.getId(), getDatabaseType(), [value])
    }

    String getValueFromIssue(CustomField field, Issue issue) {
        customFieldValuePersister.getValues(field, issue.getId(), getDatabaseType())?.first()
    }

    String getChangelogString(CustomField field, String value) { value }

    String getChangelogValue(CustomField field, String value) { value }
}
