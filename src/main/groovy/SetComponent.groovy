/*
 * Loads one fixed issue, changes its summary and replaces its components with a single component
 * found by name in one project, then saves both changes by running the issue-update action as the
 * current user with event dispatch switched off. The edits on the issue object only take effect
 * through that action, so it must run last, and its checked errors become the script's return
 * value.
 */
import com.atlassian.jira.ComponentManager
import com.atlassian.jira.bc.project.component.ProjectComponent
import com.atlassian.jira.bc.project.component.ProjectComponentManager
import com.atlassian.jira.issue.IssueManager
import com.atlassian.jira.issue.MutableIssue
import com.atlassian.jira.project.ProjectManager
import com.atlassian.core.action.ActionUtils
import com.atlassian.core.ofbiz.CoreFactory
import com.atlassian.jira.action.ActionNames
import com.atlassian.core.util.map.EasyMap
import org.apache.log4j.Category
import webwork.dispatcher.ActionResult

log = Category.getInstance("com.elvera.jira.groovy.PostFunction")
log.debug("PostFunction function running")

ComponentManager componentManager = ComponentManager.getInstance()
IssueManager issueManager = componentManager.getIssueManager()
ProjectComponentManager pcManager = componentManager.getProjectComponentManager()
ProjectManager projectManager = componentManager.getProjectManager()

MutableIssue myIssue = issueManager.getIssueObject("DTT-1753")

myIssue.setSummary("my new summary")

//get component
ProjectComponent component = pcManager.findByComponentName(projectManager.getProjectObjByKey("MyProject").getId(), "MyComponent")

//Now add entity component
Collection comps = [component.getGenericValue()]
// Replaces the issue's whole component set with this one-element list rather than adding to the
// existing components.
myIssue.setComponents(comps)

// The action receives the issue both as its generic value and as the issue object, plus the user
// from the authentication context.
Map actionParams = EasyMap.build("issue", myIssue.getGenericValue(), "issueObject", myIssue, "remoteUser", componentManager.getJiraAuthenticationContext().getUser(), "dispatchEvent", Boolean.FALSE)

ActionResult aResult = CoreFactory.getActionDispatcher().execute(ActionNames.ISSUE_UPDATE, actionParams)

// Returns whatever error check the action result yields, so callers see failures from the update.
return ActionUtils.checkForErrors(aResult)
