/* Stand-in for the host's issue type schemes (the host program is not rebuilt): every project has every issue type. */
package com.atlassian.jira.issue.fields.config.manager

import com.atlassian.jira.config.ConstantsManager
import com.atlassian.jira.issue.issuetype.IssueType
import org.ofbiz.core.entity.GenericValue

class IssueTypeSchemeManager {
    ConstantsManager constantsManager

    IssueTypeSchemeManager(ConstantsManager constantsManager) { this.constantsManager = constantsManager }

    Collection<IssueType> getIssueTypesForProject(GenericValue project) {
        constantsManager.getAllIssueTypes().collect { new IssueType(genericValue: it) }
    }
}
