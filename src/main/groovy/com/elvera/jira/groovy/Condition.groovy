/*
 * Wraps one XML node named 'when' or 'except' belonging to a Behaviour, reporting which kind it is
 * and turning its attributes into readable text, partly with HTML markup. Workflow action and step
 * ids come from the node's attributes and are turned into names through the workflow named by the
 * behaviour's guide workflow, with fallback text when no workflow is set or nothing is found. A
 * static builder works the other way: it takes a parameter map whose values are lists and appends
 * a new condition node to a parent. The node and behaviour are set once in the constructor.
 */
package com.elvera.jira.groovy

import com.atlassian.jira.ComponentManager
import com.atlassian.jira.bc.projectroles.ProjectRoleService
import com.atlassian.jira.security.roles.ProjectRole
import com.atlassian.jira.util.SimpleErrorCollection
import com.atlassian.jira.workflow.JiraWorkflow
import org.apache.log4j.Category

class Condition
{
    // Shared by all instances and used only by toNode to report parameters it cannot map.
    static Category log = Category.getInstance(Condition)

    Node node
    Behaviour behaviour

    Condition(Node node, Behaviour behaviour)
    {
        this.node = node
        this.behaviour = behaviour
    }

    // The element name alone decides the kind, so a node with any other name is neither when nor
    // except.
    boolean isWhenCondition()
    {
        node.name() == 'when'
    }

    boolean isExceptCondition()
    {
        node.name() == 'except'
    }

    // Groovy truth on the attribute value: an absent attribute or an empty string gives false, and
    // any other string gives true.
    boolean isActionCondition()
    {
        node.attribute('action')
    }

    // Parses the action attribute as a decimal number, so "21" gives 21; a value that is not
    // numeric throws NumberFormatException.
    int getActionId()
    {
        if (this.isActionCondition())
        {
            return Integer.parseInt(node.attribute('action'))
        }
        return null
    }

    int getStepId()
    {
        // There is no presence check: if the step attribute is absent, parseInt receives null and
        // throws NumberFormatException.
        return Integer.parseInt(node.attribute('step'))
    }

    // Returns null for nodes without an action; otherwise it looks the action id up in the guide
    // workflow's descriptor.
    String getActionName()
    {
        if (this.isActionCondition())
        {
            int actionId = getActionId()
            String guideWorkflow = behaviour.getGuideWorkflow()
            if (guideWorkflow)
            {
                JiraWorkflow workflow = ComponentManager.getInstance().getWorkflowManager().getWorkflow(guideWorkflow)
                // The ?. chain gives the same fallback text for an unknown workflow, a missing
                // descriptor or an action id that does not exist.
                return workflow?.getDescriptor()?.getAction(actionId)?.getName() ?: "Action not found"
            }
            return "Action not found"
        }
        else return null
    }

    // Works like getActionName but for steps, without the guard, so it needs a numeric step
    // attribute.
    String getStepName()
    {
        int stepId = getStepId()
        String guideWorkflow = behaviour.getGuideWorkflow()
        if (guideWorkflow)
        {
            JiraWorkflow workflow = ComponentManager.getInstance().getWorkflowManager().getWorkflow(guideWorkflow)
            return workflow?.getDescriptor()?.getStep(stepId)?.getName() ?: "Step not found"
        }
        return "Step not found"
    }

    String xyz()
    {
        return "xyz"
    }

    String getXyz()
    {
        return "getXyz"
    }

    String isXyz()
    {
        return "isXyz"
    }

    String getAbc()
    {
        return "getAbc\n"
    }

    // Attributes are checked in a fixed order and the first one present decides the text, so a
    // node with both role and group is described by its role only.
    String getConditionAsString()
    {
        if (node.attribute('role'))
        {
            ProjectRoleService projectRoleService = ComponentManager.getComponentInstanceOfType(ProjectRoleService.class)
            SimpleErrorCollection errorCollection = new SimpleErrorCollection()
            // The role attribute holds a numeric id parsed as a long, and the lookup runs as the
            // current authenticated user.
            ProjectRole projectRole = projectRoleService.getProjectRole(ComponentManager.getInstance().getJiraAuthenticationContext().getUser(), Long.parseLong(node.attribute('role')), errorCollection)
            return "Project role (" + (projectRole?.getName() ?: "Role not found") + ")"
        }
        else if (node.attribute('group'))
        {
            return "Current user in Group: " + node.attribute('group')
        }
        else if (node.attribute('reporter'))
        {
            return "Current user is Reporter"
        }
        else if (node.attribute('user'))
        {
            return "User is " + node.attribute('user')
        }
        else if (node.attribute('project-lead'))
        {
            return "Current user is Project lead"
        }
        else if (node.attribute('component-lead'))
        {
            return "Current user is Component lead"
        }
        else if (node.attribute('assignee'))
        {
            return "Current user is Current assignee"
        }
        else if (node.attribute('custom-field-user'))
        {
            return "Current user is value of field: " + node.attribute('custom-field-user')
        }
        else if (node.attribute('custom-field-group'))
        {
            return "Current user is member of group from field: " + node.attribute('custom-field-group')
        }
        else if (node.attribute('action'))
        {
            // Puts the resolved name beside the raw id, for example "For action: <b>Resolve
            // (21)</b>".
            return "For action: <b>" + getActionName() + " (" + node.attribute('action') + ")</b>"
        }
        else if (node.attribute('step'))
        {
            return "For step: <b>" + getStepName() + " (" + node.attribute('step') + ")</b>"
        }
        else
        {
            return "Condition not understood"
        }
    }

    // Each new Node attaches itself to parent as a child
    static void toNode(Node parent, Map params)
    {
        // Each parameter value is expected to be a list, and only its first element is used. For
        // example, type ['group'] with group ['admins'] and conditionType ['when'] appends a when
        // node with group="admins".
        String conditionType = params['conditionType'][0]
        // The comparison is against a whole list, so ['group','user'] matches no branch and ends
        // in the error log.
        if (params['type'] == ['reporter'])
        {
            new Node(parent, conditionType, [reporter: true])
        }
        else if (params['type'] == ['group'])
        {
            new Node(parent, conditionType, [group: params['group'][0]])
        }
        else if (params['type'] == ['user'])
        {
            new Node(parent, conditionType, [user: params['user'][0]])
        }
        else if (params['type'] == ['lead'])
        {
            // 'lead' maps to project-lead. No branch here produces component-lead, although
            // getConditionAsString can still describe one.
            new Node(parent, conditionType, ['project-lead': true])
        }
        else if (params['type'] == ['assignee'])
        {
            new Node(parent, conditionType, [assignee: true])
        }
        else if (params['type'] == ['userCF'])
        {
            new Node(parent, conditionType, ['custom-field-user': params['userCF'][0]])
        }
        else if (params['type'] == ['projectrole'])
        {
            new Node(parent, conditionType, [role: params['projectrole'][0]])
        }
        else if (params['type'] == ['groupCF'])
        {
            new Node(parent, conditionType, ['custom-field-group': params['groupCF'][0]])
        }
        else if (params['type'] == ['workflowAction'])
        {
            new Node(parent, conditionType, [action: params['workflowAction'][0]])
        }
        else if (params['type'] == ['workflowStep'])
        {
            new Node(parent, conditionType, [step: params['workflowStep'][0]])
        }
        else
        {
            // In this case nothing is appended, so the parent gets no new child.
            log.error("Creating a condition failed: Could not parse params")
        }
    }
}
