/* Stand-in for the host's back-end action names (the host program is not rebuilt). */
package com.atlassian.jira.action

class ActionNames {
    static final String ISSUE_UPDATE = 'IssueUpdate'
}
