/*
 * Stand-in for the host's custom field value store (the host program is not rebuilt): values per
 * field and issue in memory, first read from the data file's value elements. Limited text holds
 * at most 255 characters, unlimited text any length.
 */
package com.atlassian.jira.issue.customfields.persistence

import com.atlassian.jira.issue.fields.CustomField

enum PersistenceFieldType {
    TYPE_LIMITED_TEXT(255), TYPE_UNLIMITED_TEXT(Integer.MAX_VALUE)

    final int maxLength

    PersistenceFieldType(int maxLength) { this.maxLength = maxLength }
}

class CustomFieldValuePersister {
    Map<String, List> values = [:]

    CustomFieldValuePersister(Node data) {
        data.issue.each { Node issue -> issue.value.each { values["${it.@field}:${issue.@id}".toString()] = [it.text()] } }
    }

    void createValues(CustomField field, Long issueId, PersistenceFieldType type, Collection newValues) {
        updateValues(field, issueId, type, newValues)
    }

    void updateValues(CustomField field, Long issueId, PersistenceFieldType type, Collection newValues) {
        newValues.each {
            if (it != null && it.toString().length() > type.maxLength) throw new IllegalArgumentException("Value too long for ${field.getName()}: at most ${type.maxLength} characters")
        }
        values["${field.getId()}:${issueId}".toString()] = new ArrayList(newValues)
    }

    List getValues(CustomField field, Long issueId, PersistenceFieldType type) { values["${field.getId()}:${issueId}".toString()] }
}
