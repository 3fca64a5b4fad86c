/*
 * Stand-in for the host's back-end action dispatcher (the host program is not rebuilt). It knows
 * the issue-update action, which stores the given issue object through the issue manager.
 */
package com.atlassian.core.ofbiz

import com.atlassian.jira.ComponentManager
import com.atlassian.jira.action.ActionNames
import webwork.action.Action
import webwork.dispatcher.ActionResult

class CoreFactory {
    static CoreFactory getActionDispatcher() { new CoreFactory() }

    ActionResult execute(String actionName, Map params) {
        try {
            if (actionName != ActionNames.ISSUE_UPDATE) throw new IllegalArgumentException("Unknown action: ${actionName}")
            ComponentManager.getInstance().getIssueManager().store(params.issueObject)
            return new ActionResult(Action.SUCCESS, null, [], null)
        } catch (Exception e) {
            return new ActionResult(Action.ERROR, null, [], e)
        }
    }
}
