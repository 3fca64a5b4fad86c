/* Stand-in for the host's issue types and statuses (the host program is not rebuilt), read from the data file. */
package com.atlassian.jira.config

import com.atlassian.jira.issue.issuetype.IssueType
import org.ofbiz.core.entity.GenericValue

class ConstantsManager {
    Node data

    ConstantsManager(Node data) { this.data = data }

    List<GenericValue> getAllIssueTypes() { data.issuetype.collect { new GenericValue(it.attributes()) } }

    List<GenericValue> getIssueTypes() { getAllIssueTypes().findAll { it.subtask != 'true' } }

    List<GenericValue> getSubTaskIssueTypes() { getAllIssueTypes().findAll { it.subtask == 'true' } }

    IssueType getIssueTypeObject(String id) {
        GenericValue gv = getAllIssueTypes().find { it.id == id }
        gv ? new IssueType(genericValue: gv) : null
    }

    GenericValue getStatus(String id) {
        Node n = data.status.find { it.@id == id }
        n ? new GenericValue(n.attributes()) : null
    }
}
