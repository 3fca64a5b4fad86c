/*
 * Stand-in for the issue tracker's component container (the host program is not rebuilt). load()
 * reads the host data file (see README) into the stand-in managers, and components are handed out
 * by type.
 */
package com.atlassian.jira

import com.atlassian.jira.bc.project.component.ProjectComponentManager
import com.atlassian.jira.bc.projectroles.ProjectRoleService
import com.atlassian.jira.config.ConstantsManager
import com.atlassian.jira.config.properties.PropertiesManager
import com.atlassian.jira.issue.CustomFieldManager
import com.atlassian.jira.issue.IssueFactory
import com.atlassian.jira.issue.IssueManager
import com.atlassian.jira.issue.customfields.converters.StringConverter
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister
import com.atlassian.jira.issue.fields.FieldManager
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory
import com.atlassian.jira.project.ProjectManager
import com.atlassian.jira.scheme.SchemeType
import com.atlassian.jira.scheme.SchemeTypeManager
import com.atlassian.jira.security.JiraAuthenticationContext
import com.atlassian.jira.security.PermissionManager
import com.atlassian.jira.user.util.UserManager
import com.atlassian.jira.workflow.WorkflowManager
import com.atlassian.plugin.webresource.WebResourceManager

class ComponentManager {
    private static ComponentManager instance = new ComponentManager()
    Map<Class, Object> components = [:]
    Node data

    static ComponentManager getInstance() { instance }

    /**
     * Looks up only the exact class a component was registered under, so asking for an interface
     * or superclass gives null here, unlike JIRA, whose container also finds implementations of
     * the requested type.
     */
    static <T> T getComponentInstanceOfType(Class<T> type) { (T) instance.components[type] }

    void register(Class type, Object component) { components[type] = component }

    /** Builds a new host from the data file and makes it the current one. */
    static ComponentManager load(File dataFile) {
        // load exists only in this stub; it replaces the singleton, so later getInstance calls see
        // the newly built host.
        ComponentManager cm = instance = new ComponentManager()
        cm.data = new XmlParser().parse(dataFile)
        UserManager users = new UserManager(cm.data)
        ConstantsManager constants = new ConstantsManager(cm.data)
        CustomFieldManager customFields = new CustomFieldManager(cm.data)
        ProjectRoleService roles = new ProjectRoleService(cm.data)
        [users, constants, customFields, roles, new ProjectManager(cm.data), new ProjectComponentManager(cm.data),
         new IssueManager(cm.data), new IssueFactory(), new FieldManager(cm.data, customFields),
         new FieldScreenRendererFactory(), new WorkflowManager(cm.data), new IssueTypeSchemeManager(constants),
         new PropertiesManager(cm.data), new JiraAuthenticationContext(users.getUser(cm.data.@user)),
         new CustomFieldValuePersister(cm.data), new StringConverter(), new GenericConfigManager(),
         new PermissionManager(), new WebResourceManager()].each { cm.register(it.getClass(), it) }
        Map userOptions = users.users.collectEntries { name, user -> [name, user.displayName] }
        Map groupOptions = users.getAllGroups().collectEntries { [it, it] }
        Map fieldOptions = customFields.fields.values().collectEntries { [it.id, it.name] }
        Map roleOptions = roles.getProjectRoles().collectEntries { [it.id as String, it.name] }
        cm.register(SchemeTypeManager, new SchemeTypeManager([
                new SchemeType('reporter', 'Reporter', null), new SchemeType('group', 'Group', groupOptions),
                new SchemeType('user', 'Single User', userOptions), new SchemeType('lead', 'Project Lead', null),
                new SchemeType('assignee', 'Current Assignee', null), new SchemeType('userCF', 'User Custom Field Value', fieldOptions),
                new SchemeType('projectrole', 'Project Role', roleOptions), new SchemeType('groupCF', 'Group Custom Field Value', fieldOptions)]))
        cm
    }

    IssueManager getIssueManager() { getComponentInstanceOfType(IssueManager) }

    ProjectComponentManager getProjectComponentManager() { getComponentInstanceOfType(ProjectComponentManager) }

    ProjectManager getProjectManager() { getComponentInstanceOfType(ProjectManager) }

    JiraAuthenticationContext getJiraAuthenticationContext() { getComponentInstanceOfType(JiraAuthenticationContext) }

    CustomFieldManager getCustomFieldManager() { getComponentInstanceOfType(CustomFieldManager) }

    FieldManager getFieldManager() { getComponentInstanceOfType(FieldManager) }

    WorkflowManager getWorkflowManager() { getComponentInstanceOfType(WorkflowManager) }

    /**
     * Returns the stub's UserManager here, whereas JIRA's getUserUtil returns a UserUtil.
     */
    UserManager getUserUtil() { getComponentInstanceOfType(UserManager) }

    IssueFactory getIssueFactory() { getComponentInstanceOfType(IssueFactory) }

    FieldScreenRendererFactory getFieldScreenRendererFactory() { getComponentInstanceOfType(FieldScreenRendererFactory) }

    ConstantsManager getConstantsManager() { getComponentInstanceOfType(ConstantsManager) }
}
