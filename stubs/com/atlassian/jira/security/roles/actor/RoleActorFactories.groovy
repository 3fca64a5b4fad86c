/* Stand-in for the host's role actor type names (the host program is not rebuilt). */
package com.atlassian.jira.security.roles.actor

class UserRoleActorFactory {
    static final String TYPE = 'atlassian-user-role-actor'
}

class GroupRoleActorFactory {
    static final String TYPE = 'atlassian-group-role-actor'
}
