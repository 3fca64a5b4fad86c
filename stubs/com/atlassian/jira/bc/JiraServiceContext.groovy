/* Stand-in for the host's service call context (the host program is not rebuilt): the user and where errors go. */
package com.atlassian.jira.bc

import com.atlassian.crowd.embedded.api.User

class JiraServiceContext {
    User user
    def errorCollection
}
