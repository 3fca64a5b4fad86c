/* Stand-in for the host's field layout (the host program is not rebuilt): one layout of all fields with their required flags. */
package com.atlassian.jira.issue.fields.layout.field

import com.atlassian.crowd.embedded.api.User
import com.atlassian.jira.issue.fields.OrderableField
import com.atlassian.jira.project.Project

class FieldLayoutItem {
    OrderableField orderableField

    boolean isRequired() { orderableField.required }
}

class FieldLayout {
    List<FieldLayoutItem> items

    List<FieldLayoutItem> getVisibleLayoutItems(User user, Project project, List<String> issueTypes) { items }
}
