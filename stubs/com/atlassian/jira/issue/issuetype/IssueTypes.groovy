/* Stand-in for the host's issue type and status objects (the host program is not rebuilt). */
package com.atlassian.jira.issue.issuetype

import org.ofbiz.core.entity.GenericValue

class IssueType {
    GenericValue genericValue

    String getId() { genericValue.id }

    String getName() { genericValue.name }
}

class Status {
    GenericValue genericValue
}
