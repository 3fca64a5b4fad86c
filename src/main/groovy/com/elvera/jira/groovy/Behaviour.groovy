/*
 * Evaluates XML behaviour configurations against a Jira context (project, issue type, workflow
 * action, issue and current user) to decide which field flags apply, and returns them as a map
 * keyed by field id. Constructors either wrap one given config node or load every config mapped to
 * the project and issue type through BehaviourManagerImpl. getValidators first calls initIssue,
 * then for each config keeps the field nodes whose when/except children pass checkCondition and
 * merges in requiredness from the field layout and workflow validators. Finally it adds display
 * names and field types. The issue is shared, lazily loaded state, and the current user is
 * captured once when the object is built.
 */
package com.elvera.jira.groovy

import com.atlassian.crowd.embedded.api.User
import com.atlassian.jira.ComponentManager
import com.atlassian.jira.bc.projectroles.ProjectRoleService
import com.atlassian.jira.issue.CustomFieldManager
import com.atlassian.jira.issue.Issue
import com.atlassian.jira.issue.IssueFactory
import com.atlassian.jira.issue.MutableIssue
import com.atlassian.jira.issue.fields.CustomField
import com.atlassian.jira.issue.fields.FieldManager
import com.atlassian.jira.issue.fields.OrderableField
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager
import com.atlassian.jira.issue.fields.layout.field.FieldLayout
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer
import com.atlassian.jira.issue.issuetype.IssueType
import com.atlassian.jira.project.Project
import com.atlassian.jira.project.ProjectManager
import com.atlassian.jira.security.JiraAuthenticationContext
import com.atlassian.jira.security.roles.ProjectRole
import com.atlassian.jira.security.roles.ProjectRoleActors
import com.atlassian.jira.security.roles.actor.GroupRoleActorFactory
import com.atlassian.jira.security.roles.actor.UserRoleActorFactory
import com.atlassian.jira.util.I18nHelper
import com.atlassian.jira.util.SimpleErrorCollection
import com.opensymphony.workflow.loader.ActionDescriptor
import com.opensymphony.workflow.loader.StepDescriptor
import com.opensymphony.workflow.loader.ValidatorDescriptor
import com.opensymphony.workflow.loader.WorkflowDescriptor
import org.apache.log4j.Category
import org.ofbiz.core.entity.GenericValue

class Behaviour {
    /**
     * Each element is one config root; the single-value accessors further down read only the first
     * element, so an empty list makes them throw.
     */
    public List<Node> nodes
    Long pid
    Long issueTypeId
    int actionId
    Long issueId
    Issue issue
    /**
     * Maps custom field name to its form id, as built by getCustomFieldIdByName; only the two
     * constructors taking a pid and issueTypeId fill it, otherwise it stays null.
     */
    Map customFieldByName

    Category log = Category.getInstance(Behaviour)
    ComponentManager componentManager = ComponentManager.getInstance()
    JiraAuthenticationContext authenticationContext = componentManager.getJiraAuthenticationContext()
    /**
     * Captured at construction, so every later condition check sees the user who created this
     * object, and it is null for anonymous access.
     */
    User currentUser = authenticationContext.getUser()
    ProjectManager projectManager = componentManager.getProjectManager()

    public Map getFieldIdByName() {
        return customFieldByName
    }

    /**
     * Lists the custom fields visible for the project and issue type and keys them by display
     * name, so a field "Cost" with id 10010 maps to "customfield_10010"; if two fields share a
     * name, the later one overwrites the earlier.
     */
    public Map getCustomFieldIdByName(Long pid, Long issuetype) {
        ComponentManager manager = ComponentManager.getInstance()
        CustomFieldManager cfm = manager.getCustomFieldManager()
        Map map = [:]
        cfm.getCustomFieldObjects(pid, issuetype as String)
                .each { map[it.getName()] = "customfield_" + it.getIdAsLong() }
        return map
    }

    /**
     * Checks one when/except node by testing only the first of its attributes present, in the
     * order action, step, role, group, user, reporter, assignee, custom-field-user; a node with
     * none of these yields false.
     */
    Closure checkCondition = { Node n ->
        if (issueId && !issue)
            issue = ComponentManager.getInstance().getIssueManager().getIssueObject(issueId)

        if (n.'@action') {
            log.debug("action must be: " + n.'@action')
            // Attributes are strings, so the int actionId is compared by its text: actionId 5
            // matches action="5".
            return n.'@action' == actionId.toString()
        }
        if (n.'@step') {
            Boolean b = false
            boolean issueExists = false
            GenericValue statusGv = issue.getStatusObject()?.getGenericValue()
            // A status is treated as proof that the issue is stored; an issue built by initIssue
            // has none and takes the initial-action branch.
            if (statusGv) issueExists = true

            if (!issueExists) {
                WorkflowDescriptor descriptor = componentManager.getWorkflowManager().getWorkflow(pid, issueTypeId as String).getDescriptor()
                descriptor.getInitialActions().each { ActionDescriptor actionDescriptor ->
                    b = n.'@step' == actionDescriptor.getUnconditionalResult().getStep().toString()
                    return b
                }
            } else if (actionId == -1 || !actionId) {//if actionId is not set, then lets just check the current status
                // With no action given, @step is compared with the id of the workflow step linked
                // to the issue's current status.
                b = n.'@step' == (componentManager.getWorkflowManager().getWorkflow(issue).getLinkedStep(statusGv).getId() as String)
            } else {//lets check the destination status for the actionId
                int destinationStep = componentManager.getWorkflowManager().getWorkflow(issue).getDescriptor().getAction(actionId).getUnconditionalResult().getStep()
                // For a transition, the step the action leads to unconditionally is compared
                // rather than the current one.
                b = n.'@step' == destinationStep.toString()
            }
            return b
        }
        if (n.'@role') {
            log.debug("must be in role: " + n.'@role')
            // The role attribute holds a role id, which userInRole converts to a Long.
            return userInRole(n.'@role', projectManager.getProjectObj(pid), currentUser)
        }
        if (n.'@group') {
            log.debug("must be in group: " + n.'@group')
            return currentUser && componentManager.getUserUtil().getGroupNamesForUser(currentUser.name)?.contains(n.'@group')
        }
        if (n.'@user') {
            log.debug("user must be user: " + n.'@user')
            return currentUser?.getName() == n.'@user'
        }
        if (n.'@reporter') {
            log.debug("user must be reporter")
            // With no issue yet there is no reporter to compare, so the condition passes.
            if (!issue) return true//on create
            return currentUser == issue?.getReporter()
        }
        if (n.'@assignee') {
            log.debug("user must be assignee")
            if (!issue || !issue.assignee) return true//on create or unassigned
            return currentUser == issue.getAssignee()
        }
        if (n.'@custom-field-user') {
            log.debug("user must be equal to custom-field-user")
            CustomFieldManager customFieldManager = componentManager.getCustomFieldManager()
            CustomField customField = customFieldManager.getCustomFieldObjects(issue).find { CustomField cf -> cf.getId() == n.'@custom-field-user' }
            // An anonymous user or an empty field fails the condition; otherwise the user is
            // compared with the field's value.
            if (!currentUser || !issue.getCustomFieldValue(customField)) return false //anonymous or nothing set in field
            return currentUser == issue.getCustomFieldValue(customField)
        }
        false
    }

    Behaviour(Node node) {
        // Only the node is stored; pid, issue type, action and customFieldByName stay unset, so
        // conditions that need them cannot be evaluated.
        nodes = [node]
    }

    Behaviour(Issue issue, int actionId) {
        this.issue = issue
        this.pid = issue.getProjectObject().getId()
        this.issueTypeId = issue.getIssueTypeObject().getId() as Long
        this.actionId = actionId
        // customFieldByName is not filled by this constructor.
        setConfigsForPidAndIssueType(pid, issueTypeId)
    }

    Behaviour(Node node, Long pid, Long issueTypeId, int actionId, Long issueId) {
        nodes = [node]
        this.pid = pid
        this.issueTypeId = issueTypeId
        this.actionId = actionId
        this.issueId = issueId
        customFieldByName = getCustomFieldIdByName(pid, issueTypeId)
    }

    Behaviour(Long pid, Long issueTypeId, int actionId, Long issueId) {
        this.pid = pid
        this.issueTypeId = issueTypeId
        this.actionId = actionId
        this.issueId = issueId
        customFieldByName = getCustomFieldIdByName(pid, issueTypeId)
        // Unlike the node constructor, the configs come from the stored mappings for this project
        // and issue type.
        setConfigsForPidAndIssueType(pid, issueTypeId)
    }

    private setConfigsForPidAndIssueType(long pid, long issueTypeId) {
        BehaviourManager manager = new BehaviourManagerImpl()
        List configIds = manager.getConfigsFor(pid, issueTypeId)
        nodes = []
        // Duplicate config ids are loaded once, and ids of zero or below are skipped; the return
        // only leaves the current closure call.
        configIds.unique().each {Integer configId ->
            if (configId <= 0) return null
            nodes.add(manager.getConfigById(configId))
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer()
        // The StringBuffer produced by the appends is the method's last expression and is turned
        // into the returned String.
        sb.append("Behaviour: \n\tpid: ${pid}, issueTypeId: ${issueTypeId}, actionId: ${actionId}, issueId: ${issueId}")
                .append("\n\t")
    }

    String getAsXML() {
        StringWriter writer = new StringWriter()
        XmlNodePrinter xmlNodePrinter = new XmlNodePrinter(new PrintWriter(writer))
        // Only the first config is printed; an empty list throws here.
        xmlNodePrinter.print(nodes.first())
        writer.toString()
    }

    Map getValidatorsFromIssueId() {
        // getValidators loads the issue itself through initIssue.
        getValidators()
    }

    boolean userInRole(String roleName, Project project, User user) {
        ProjectRoleService projectRoleService = ComponentManager.getComponentInstanceOfType(ProjectRoleService.class)
        SimpleErrorCollection errorCollection = new SimpleErrorCollection()
        try {
            // A role name that is not numeric makes the cast throw, which the catch below turns
            // into false.
            ProjectRole projectRole = projectRoleService.getProjectRole(user, roleName as Long, errorCollection)
            // Actors are read on behalf of an administrator rather than the checked user.
            ProjectRoleActors myRole = projectRoleService.getProjectRoleActors(getAnyAdminUser(), projectRole, project, errorCollection)
            log.debug("user ${user} must be in role ${roleName}")
            // The user qualifies through a user actor or through a group actor of the role.
            return myRole?.getRoleActorsByType(UserRoleActorFactory.TYPE)?.any {it.contains(user)} || myRole?.getRoleActorsByType(GroupRoleActorFactory.TYPE)?.any {it.contains(user)}
        }
        catch (Exception e) {
            log.error("Error", e)
        }
        return false
    }

    //if there are no when nodes then return true
    //else The condition must evaluate to true for at least one when node and no except nodes to return true
    boolean isApplicable(Node node) {
        boolean isApplicable = false
        // depthFirst includes the field node and all its descendants, so when and except nodes at
        // any depth count.
        Collection whenNodes = node.depthFirst().findAll { Node n -> n.name() == "when" }
        Collection exceptNodes = node.depthFirst().findAll { Node n -> n.name() == "except" }
        if (!whenNodes) {
            isApplicable = true
        } else {
            isApplicable = whenNodes.any(checkCondition)
        }
        if (isApplicable) {
            // One matching except vetoes: with when action="5" and except group="x", action 5
            // applies unless the user is in group x.
            isApplicable = !exceptNodes.any(checkCondition)
        }
        return isApplicable
    }

    boolean isApplicableForAction(Node node) {
        // Only when nodes with an action attribute count here; this stops a field applying on the
        // wrong transition just because a role or group when matched in isApplicable.
        Collection whenNodes = node.depthFirst().findAll { Node n -> n.name() == "when" && n.attribute("action") }
        if (!whenNodes) {
            return true
        }
        // if no actions are applicable then return false. if one when condition is satisfied for the action then return true
        return whenNodes.any { Node n ->
            log.debug("Exception ${n}")
            if (n.'@action') {
                log.debug("action must be: " + n.'@action')
                return n.'@action' == actionId.toString()
            }
        }
    }

    Map getValidators() {
        Map map = [:]
        initIssue()
        nodes.each { Node config ->
            config.findAll { Node node -> node.name() == 'field' }.each { Node node ->
                if (!map[node.'@id']) map[node.'@id'] = [:]
                if (!(isApplicable(node) && isApplicableForAction(node)))
                    return

                if (node.attribute('required') == 'true')
                    // Flags are only ever set, never cleared, so several configs or field nodes
                    // for one id combine by OR.
                    map[node.'@id']['required'] = 'true'

                if (node.attribute('hidden') == 'true')
                    map[node.'@id']['hidden'] = 'true'

                if (node.attribute('validator') == 'server')
                    map[node.'@id']['validator'] = 'server'

                if (node.'@readonly' == 'true')
                    map[node.'@id']['readonly'] = 'true'

                if (node.'@validity')
                    map[node.'@id']['validity'] = node.'@validity'

                if (node.'@setValue')
                    map[node.'@id']['setValue'] = node.'@setValue'
            }

            // A missing attribute parses as false, leaving Jira's own requiredness out.
            if (Boolean.parseBoolean((String) config?.attribute('validate-jira-requiredness'))) {
                getFieldConfigSchemeRequiredFields(issue).each { String cfId ->
                    if (map[cfId])
                        // Fields required by the field layout become required even if no behaviour
                        // field node named them.
                        map[cfId]['required'] = 'true'
                    else
                        map[cfId] = [required: 'true']
                }
            }
            // Adds the fields listed by the current action's required-fields validators, merged
            // like the layout ones.
            if (Boolean.parseBoolean((String) config?.attribute('use-validator-plugin'))) {
                getWorkflowRequiredFields(issue).each { String cfId ->
                    //merge values
                    if (map[cfId])
                        map[cfId]['required'] = 'true'
                    else
                        map[cfId] = [required: 'true']
                }
            }
        }
        //Make sure fields exist and supply display names for fields
        CustomFieldManager customFieldManager = componentManager.getCustomFieldManager()
        FieldManager fieldManager = componentManager.getFieldManager()
        map.each { String key, Map val ->
            if (fieldManager.getField(key)) {
                com.atlassian.jira.issue.fields.Field field = fieldManager.getField(key)
                val['displayName'] = field.name
                if (fieldManager.isCustomField(field))
                    // Custom fields report the complete plugin key of their type, while system
                    // fields report their Java class name.
                    val['fieldType'] = customFieldManager.getCustomFieldObject(field.getId()).getCustomFieldType().getDescriptor().getCompleteKey()
                else
                    val['fieldType'] = field.class.name
            } else if (key != "__I18N__")
                log.warn("Could not find field with key: ${key}")
        }
        BehaviourManagerImpl.addTranslations(map)
        map
    }

    /**
     * Loads the issue by id, or builds a new issue object for the project and issue type
     */
    private initIssue() {
        // An issue already set by a constructor or by checkCondition is kept.
        if (issue) return
        if (issueId)
            return issue = componentManager.getIssueManager().getIssueObject(issueId)
        IssueFactory issueFactory = componentManager.getIssueFactory()
        MutableIssue newIssue = issueFactory.getIssue()
        newIssue.setProject(projectManager.getProject(pid))
        IssueTypeSchemeManager itsm = componentManager.getComponentInstanceOfType(IssueTypeSchemeManager.class)
        // Issue type ids are strings, so each is parsed to compare with issueTypeId; a type not in
        // the project's scheme leaves issue null.
        IssueType issueType = itsm.getIssueTypesForProject(projectManager.getProject(pid)).find { IssueType type -> Integer.parseInt(type.getId()) == issueTypeId }
        if (!issueType) {
            log.warn("Invalid issue type")
            return null
        }
        newIssue.setIssueType(issueType.getGenericValue())
        // The new issue is never stored; it only gives conditions and layout lookups a project and
        // issue type.
        return issue = newIssue
    }

    /**
     * return fields marked as required from the workflow validator config
     * as a List of ids
     * @return List
     */
    List getWorkflowRequiredFields(Issue issue) {
        def list = []
        // Without an action (0 or -1) there are no transition validators to read.
        if (!actionId || actionId == -1) return list
        WorkflowDescriptor descriptor = componentManager.getWorkflowManager().getWorkflow(issue).getDescriptor()
        descriptor.getAction(actionId).getValidators().each { ValidatorDescriptor validatorDescriptor ->
            if (validatorDescriptor.args['class.name'].endsWith('FieldsRequiredValidator')) {
                // The field list is one string split on "@@", so
                // "customfield_10000@@customfield_10001" yields two ids.
                validatorDescriptor.args['hidFieldsList']?.split('@@')?.each { list.add(it) }
            }
        }
        return list
    }

    /**
     * Returns fields flagged as required in the jira field config scheme for the current issue
     * @return List
     */
    List getFieldConfigSchemeRequiredFields(Issue issue) {
        FieldScreenRenderer renderer = componentManager.getFieldScreenRendererFactory().getFieldScreenRenderer(issue)
        FieldLayout fieldLayout = renderer.getFieldLayout()
        User remoteUser = componentManager.getJiraAuthenticationContext().getUser()
        // Layout items are filtered for the current user, the issue's project and its issue type
        // name, then kept only if the screen renderer marks them required.
        def requiredFields = fieldLayout.getVisibleLayoutItems(remoteUser, issue.getProjectObject(), [issue.getIssueTypeObject().getName()]).findAll { FieldLayoutItem fieldLayoutItem ->
            OrderableField orderableField = fieldLayoutItem.getOrderableField()
            (renderer.getFieldScreenRenderLayoutItem(orderableField).isRequired())
        }

        // Returns the orderable field ids, the same keys getValidators uses.
        return requiredFields.collect { FieldLayoutItem fieldLayoutItem ->
            fieldLayoutItem.getOrderableField().id
        }
    }

    /**
     * return the js methods that we need to fire to validate the field
     * @return List of Maps
     */
    List <Map<String, String>> getValidatorMethods(String fieldName) {
        List list = []
        List fieldNodes = []
        // Searches the direct field children of every config, so one field id can produce several
        // entries.
        nodes.each { Node f ->
            fieldNodes.addAll(f.findAll { Node n -> n.name() == 'field' && n.'@id' == fieldName })
        }
        fieldNodes.each { Node fnode ->
            Map tmp = [:]
            // Only fields with a class or a script get an entry; absent parts become empty
            // strings.
            if (fnode?.'@validator-class' || fnode?.'@validator-script') {
                tmp['clazz'] = fnode?.'@validator-class' ?: ''
                tmp['methodName'] = fnode?.'@validator-method' ?: ''
                tmp['script'] = fnode?.'@validator-script' ?: ''
                list.add(tmp)
            }
        }
        return list
    }

    Map<String, String> getValidatorMethod(int k) {
        def ret = [:]
        // Counts all children of the first config, not only field nodes; an index past the end
        // gives null, so every value becomes an empty string.
        Node mynode = nodes.first().children()[k]
        ret['clazz'] = mynode?.'@validator-class' ?: ''
        ret['methodName'] = mynode?.'@validator-method' ?: ''
        ret['script'] = mynode?.'@validator-script' ?: ''
        ret
    }

    boolean getUseJiraRequiredness() {
        // Reads only the first config, whereas getValidators checks this attribute on each config.
        Boolean.parseBoolean((String) nodes.first()?.attribute('validate-jira-requiredness'))
    }

    boolean getUseValidatorPlugin() {
        Boolean.parseBoolean((String) nodes.first()?.attribute('use-validator-plugin'))
    }

    String getName() {
        nodes.first()?.attribute('name') ?: 'Unnamed'
    }

    String getGuideWorkflow() {
        nodes.first()?.attribute('guideWorkflow') ?: ''
    }

    String getDescription() {
        nodes.first()?.attribute('description') ?: ''
    }

    List getFields() {
        // Wraps each field child of the first config together with this Behaviour.
        nodes.first().findAll { Node anode -> anode.name() == 'field' }.collect { Node anode ->
            return new Field(anode, this)
        }
    }

    User getAnyAdminUser() {
        // Takes the first administrator returned; with none, first() throws.
        return componentManager.getUserUtil().getJiraAdministrators().toList().first()
    }

    protected I18nHelper getI18nBean() {
        ComponentManager.getComponentInstanceOfType(JiraAuthenticationContext.class).getI18nBean()
    }

    private String getLinkedStatusId(StepDescriptor stepDescriptor) {
        String statusId = stepDescriptor.getMetaAttributes().get("jira.status.id") as String
        // Returns the "id" of the status named in the step's jira.status.id meta attribute.
        return componentManager.getConstantsManager().getStatus(statusId).get("id") as String
    }
}
