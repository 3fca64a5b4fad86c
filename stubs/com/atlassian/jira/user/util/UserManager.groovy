/* Stand-in for the host's user and group directory (the host program is not rebuilt), read from the data file's user elements; it also serves as the user util. */
package com.atlassian.jira.user.util

import com.atlassian.crowd.embedded.api.User

class UserManager {
    Map<String, User> users = [:]

    UserManager(Node data) {
        data.user.each { Node u ->
            users[u.@name] = new User(name: u.@name, displayName: u.@displayName,
                    groups: (u.@groups ?: '').tokenize(',') as Set, admin: u.@admin == 'true')
        }
    }

    User getUser(String name) { users[name] }

    Set<String> getGroupNamesForUser(String name) { users[name]?.groups }

    Collection<User> getJiraAdministrators() { users.values().findAll { it.admin } }

    Collection<String> getAllGroups() { users.values()*.groups.flatten().unique().sort() }
}
