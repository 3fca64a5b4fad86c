/* Stand-in for the host's web action base (the host program is not rebuilt), on webwork's ActionSupport. */
package com.atlassian.jira.web.action

import com.atlassian.jira.ComponentManager
import com.atlassian.jira.bc.JiraServiceContext
import javax.servlet.http.HttpServletRequest
import webwork.action.ActionSupport
import webwork.action.ServletActionContext

class IssueActionSupport extends ActionSupport {
    /** where the action asked to send the browser, if anywhere */
    String redirectUrl

    HttpServletRequest getRequest() { ServletActionContext.getRequest() }

    String getRedirect(String url) {
        redirectUrl = url
        NONE
    }

    /** Errors that services add go to this action. */
    JiraServiceContext getJiraServiceContext() {
        new JiraServiceContext(user: ComponentManager.getInstance().getJiraAuthenticationContext().getUser(), errorCollection: this)
    }
}
