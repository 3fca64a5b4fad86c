/* Stand-in for the host's custom field indexer (the host program is not rebuilt): reads every custom field value of an issue for the index. */
package com.atlassian.jira.issue.index.indexers.impl

import com.atlassian.jira.ComponentManager
import com.atlassian.jira.issue.Issue

class DefaultCustomFieldIndexer {
    Map<String, Object> index(Issue issue) {
        ComponentManager.getInstance().getCustomFieldManager().getCustomFieldObjects(issue).collectEntries { field ->
            [field.getId(), field.getCustomFieldType().getValueFromIssue(field, issue)]
        }
    }
}
