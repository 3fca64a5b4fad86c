/*
 * Defines a text-area custom field type that reuses everything in AbstractHideableCFType and
 * changes only the persistence type it requests. The constructor passes each collaborator straight
 * to the superclass in the same order, and getDatabaseType asks Jira to store values as unlimited
 * text instead of in the length-limited string column.
 */
package com.elvera.jira.behaviours.customfields

import com.atlassian.jira.issue.customfields.converters.StringConverter
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType
import com.atlassian.jira.security.JiraAuthenticationContext
import com.atlassian.jira.security.PermissionManager
import com.elvera.jira.groovy.BehaviourManager

public class HideableTextAreaCFType extends AbstractHideableCFType {

    /**
     * The argument order must match the superclass constructor, since the collaborators are
     * forwarded positionally without any processing here.
     */
    HideableTextAreaCFType(CustomFieldValuePersister customFieldValuePersister, StringConverter stringConverter,
                       GenericConfigManager genericConfigManager, BehaviourManager bh, JiraAuthenticationContext jiraAuthenticationContext, PermissionManager permissionManager) {
        super(customFieldValuePersister, stringConverter, genericConfigManager, bh, jiraAuthenticationContext, permissionManager)
    }

    /**
     * This override replaces the superclass choice of storage type, so values of any length can be
     * persisted for this field.
     */
    protected PersistenceFieldType getDatabaseType() {
        return PersistenceFieldType.TYPE_UNLIMITED_TEXT
    }

}
