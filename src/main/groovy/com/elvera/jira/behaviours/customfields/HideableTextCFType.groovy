/*
 * Defines a single-line text custom field type built entirely on AbstractHideableCFType. It adds
 * no behaviour of its own: the constructor forwards its six collaborators unchanged, and because
 * getDatabaseType is not overridden, storage type and value handling come from the superclass.
 */
package com.elvera.jira.behaviours.customfields

import com.atlassian.jira.issue.customfields.converters.StringConverter
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister
import com.atlassian.jira.security.JiraAuthenticationContext
import com.atlassian.jira.security.PermissionManager
import com.elvera.jira.groovy.BehaviourManager

public class HideableTextCFType extends AbstractHideableCFType {

    /**
     * Unlike HideableTextAreaCFType, this type keeps the superclass persistence type, so any
     * length limit of that type applies here.
     */
    HideableTextCFType(CustomFieldValuePersister customFieldValuePersister, StringConverter stringConverter,
                       GenericConfigManager genericConfigManager, BehaviourManager bh, JiraAuthenticationContext jiraAuthenticationContext, PermissionManager permissionManager) {
        super(customFieldValuePersister, stringConverter, genericConfigManager, bh, jiraAuthenticationContext, permissionManager)
    }

}
