/* Stand-in for the host's project role service (the host program is not rebuilt): roles and their user and group actors come from the data file's role elements. */
package com.atlassian.jira.bc.projectroles

import com.atlassian.crowd.embedded.api.User
import com.atlassian.jira.project.Project
import com.atlassian.jira.security.roles.ProjectRole
import com.atlassian.jira.security.roles.ProjectRoleActors

class ProjectRoleService {
    Node data

    ProjectRoleService(Node data) { this.data = data }

    List<ProjectRole> getProjectRoles() { data.role.collect { new ProjectRole(id: it.@id as Long, name: it.@name) } }

    ProjectRole getProjectRole(User user, Long id, errorCollection) {
        ProjectRole role = getProjectRoles().find { it.id == id }
        if (!role) errorCollection.addErrorMessage("No project role with id ${id}")
        role
    }

    ProjectRoleActors getProjectRoleActors(User user, ProjectRole role, Project project, errorCollection) {
        Node r = data.role.find { it.@id == role.id as String }
        new ProjectRoleActors(users: (r.@users ?: '').tokenize(','), groups: (r.@groups ?: '').tokenize(','))
    }
}
