/*
 * Validates the form for adding a condition to a behaviour, reusing ViewBehaviours for the default
 * and execute steps. Validation checks the selected condition type against the permission scheme
 * types. For some types it also requires a request parameter of the same name. The groups and
 * types getters supply choices for the form.
 */
package com.elvera.jira.groovy

import com.atlassian.jira.ComponentManager
import com.atlassian.jira.ManagerFactory
import com.atlassian.jira.scheme.SchemeType
import com.atlassian.jira.scheme.SchemeTypeManager
import com.atlassian.jira.user.util.UserManager
import com.atlassian.plugin.webresource.WebResourceManager

import org.apache.log4j.Category

import webwork.action.ActionContext

public class AddCondition extends com.elvera.jira.groovy.ViewBehaviours
{
    Category log
    private SchemeTypeManager schemeTypeManager
    String type

    AddCondition(BehaviourManager bh, WebResourceManager webResourceManager)
    {
        super(bh, webResourceManager)
        log = Category.getInstance(AddCondition.class)
        schemeTypeManager = ManagerFactory.getPermissionTypeManager()
    }

    String doDefault()
    {
        return super.doDefault()
    }

    protected String doExecute()
    {
        log.debug "Do execute"

        return super.doExecute()
    }

    protected void doValidation()
    {
        // A cancelled submit skips all checks, so no error can block leaving the form.
        if(request.getParameter('Cancel')) return

        String permType = getType()

        SchemeType schemeType = schemeTypeManager.getSchemeType(permType)
        // Groovy truth makes both a null and an empty type count as missing, but only when
        // updateBehaviour was submitted.
        if (request.getParameter('updateBehaviour') && !permType)
        {
            addErrorMessage("You must select a type for this condition.")
        }
        // A type with no matching scheme type skips this delegated check.
        if (schemeType != null)
        {
            schemeType.doValidation(permType, getParameters(), getJiraServiceContext())
        }

        log.debug "Type: " + getType()

        // These condition types need a value for the parameter of the same name
        ['workflowStep', 'workflowAction', 'group'].each { type ->
            if (getType() == type && !getParameters().get(type))
            {
                addErrorMessage("You must select a $type.")
            }
        }
    }

    // Both the scheme type check and the per-type check read these single-valued request
    // parameters.
    Map getParameters()
    {
        ActionContext.getSingleValueParameters()
    }

    Collection getGroups()
    {
        UserManager userManager = ComponentManager.getComponentInstanceOfType(UserManager.class)
        userManager.getAllGroups()
    }

    Map getTypes()
    {
        SchemeTypeManager schemeTypeManager = ManagerFactory.getPermissionTypeManager()
        schemeTypeManager.getTypes()
    }

}
