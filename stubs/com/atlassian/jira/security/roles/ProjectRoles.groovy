/* Stand-in for the host's project roles and their actors (the host program is not rebuilt). */
package com.atlassian.jira.security.roles

import com.atlassian.crowd.embedded.api.User
import com.atlassian.jira.security.roles.actor.GroupRoleActorFactory
import com.atlassian.jira.security.roles.actor.UserRoleActorFactory

class ProjectRole {
    Long id
    String name
}

class ProjectRoleActors {
    List<String> users
    List<String> groups

    /** Each actor answers contains(user): a user actor by name, a group actor by membership. */
    Set getRoleActorsByType(String type) {
        if (type == UserRoleActorFactory.TYPE) return users.collect { String n -> [contains: { User u -> u?.name == n }] } as Set
        if (type == GroupRoleActorFactory.TYPE) return groups.collect { String g -> [contains: { User u -> u?.inGroup(g) }] } as Set
        [] as Set
    }
}
