/*
 * Serves the admin pages that create and edit behaviour configurations, and the mappings that bind
 * them to projects and issue types. A request first passes doValidation, which checks the
 * submitted form and may compile a validator script or class. It then reaches doExecute, which
 * picks a branch by which request parameter is present, writes the changed XML Node through a
 * BehaviourManagerImpl and usually redirects. requestToNode applies a config form's edits onto the
 * stored config Node, addressing fields and conditions by their child position. The getters feed
 * the view with request values when present, else stored config, plus JIRA's projects, issue
 * types, fields and workflow steps.
 */
package com.elvera.jira.groovy

import com.atlassian.jira.ComponentManager
import com.atlassian.jira.config.ConstantsManager
import com.atlassian.jira.issue.fields.Field
import com.atlassian.jira.issue.fields.FieldManager
import com.atlassian.jira.web.action.IssueActionSupport
import com.atlassian.plugin.webresource.WebResourceManager
import com.elvera.jira.groovy.user.FieldBehaviours
import com.opensymphony.workflow.FactoryException
import com.opensymphony.workflow.loader.ActionDescriptor
import com.opensymphony.workflow.loader.StepDescriptor
import com.opensymphony.workflow.loader.WorkflowDescriptor

import javax.servlet.http.HttpServletRequest

import org.apache.log4j.Category
import org.apache.log4j.Level
import org.codehaus.groovy.control.CompilationFailedException
import org.xml.sax.SAXException

class ViewBehaviours extends IssueActionSupport {
    /**
     * The logger's name sits under the 'com.elvera.jira.groovy' category, so the enableLogging
     * toggle in doExecute raises or lowers this output too unless this category has its own level.
     */
    Category log = Category.getInstance(ViewBehaviours)
    /**
     * Used only for its Groovy class loader; config reads and writes go through a fresh
     * BehaviourManagerImpl instead.
     */
    BehaviourManager bh
    WebResourceManager webResourceManager
    private String fieldId

// fields for validator edit / create
    public String clazz
    public String methodName
    public String script

    ViewBehaviours(BehaviourManager bh, WebResourceManager webResourceManager) {
        this.bh = bh
        this.webResourceManager = webResourceManager
    }

    @Override
    public String doDefault() {
        // The codemirror resource is also requested in doValidation and doExecute, so every entry
        // path into this action asks for it.
        webResourceManager.requireResource("com.elvera.jira.plugin.Behaviours:codemirror")
        return super.doDefault()
    }

/**
 * Convert the servlet request send from a behaviour config form into a groovy Node representing the config data
 */
    Node requestToNode(HttpServletRequest request) {
        // The behaviourManager property resolves to getBehaviourManager(), so this loads the
        // stored config through a new BehaviourManagerImpl.
        Node node = behaviourManager.getConfigById(Integer.parseInt(request.getParameter("id")))
        // With Groovy truth an absent or empty parameter keeps the existing attribute value, so a
        // form can only change these by sending a non-empty value.
        node.@'validate-jira-requiredness' = request.getParameter('useJiraRequiredness') ?: node.@'validate-jira-requiredness'
        node.@'use-validator-plugin' = request.getParameter('useValidatorPlugin') ?: node.@'use-validator-plugin'
        // The value -1 removes the attribute, while an empty value leaves the current workflow in
        // place.
        if (request.getParameter('guideWorkflow') == "-1") {
            node.attributes().remove('guideWorkflow')
        } else {
            node.@guideWorkflow = request.getParameter('guideWorkflow') ?: node.@guideWorkflow
        }

        // Field-level edits run only when a fieldId has been set on the action.
        if (getFieldId()) {
            // kount is the field element's position among the config node's children, so it must
            // match the order in which the view listed them.
            int k = Integer.parseInt(request.getParameter('kount'))
            Node mynode = node.children()[k]
            if (request.getParameter('delete')) {
                node.remove(mynode)
            } else {
                // As above, an empty parameter leaves the flag unchanged, so clearing one needs a
                // non-empty value.
                mynode.'@required' = (request.getParameter('required') ?: mynode.'@required')
                mynode.'@readonly' = (request.getParameter('readonly') ?: mynode.'@readonly')
                mynode.'@hidden' = (request.getParameter('hidden') ?: mynode.'@hidden')

                // Either a class or a script marks the validator as server-side; whichever of
                // class, script or method is missing is stored as an empty string, not left over.
                if (request.getParameter('clazz') || request.getParameter('script')) {
                    mynode.'@validator' = "server"
                    mynode.'@validator-class' = request.getParameter('clazz') ?: ''
                    mynode.'@validator-script' = request.getParameter('script') ?: ''
                    mynode.'@validator-method' = request.getParameter('methodName') ?: ''
                }
                if (request.getParameter('addCondition')) {
                    log.debug("Adding a condition")
                    Condition.toNode(mynode, request.getParameterMap())
                }
                // deleteCondition holds the condition's position among the field node's children,
                // for example 0 for the first condition.
                if (request.getParameter('deleteCondition')) {
                    log.debug("Deleting a condition")
                    String removeConditionAt = request.getParameter('deleteCondition')
                    Node conditionNode = mynode.children()[Integer.parseInt(removeConditionAt)]
                    log.debug("Remove node at: " + removeConditionAt)
                    log.debug("Remove node: " + conditionNode)
                    mynode.remove(conditionNode)
                }
                // This runs after the class/script block, so if both are sent in one request the
                // validator attributes end up removed.
                if (request.getParameter('deleteValidator')) {
                    mynode.attributes().remove('validator-class')
                    mynode.attributes().remove('validator-method')
                    mynode.attributes().remove('validator-script')
                    mynode.attributes().remove('validator')
                }
            }
        }
        // The new field element is appended after the existing children, so the positions used for
        // kount above are not shifted.
        String addFieldId = request.getParameter('addFieldId')
        if (addFieldId) {
            // An original-estimate selection is stored under the timetracking field id.
            if (addFieldId == "timeoriginalestimate") addFieldId = "timetracking"
            new Node(node, 'field', [id: addFieldId])
        }
        return node
    }

    // Parser that refuses DOCTYPE declarations, so no external entities get resolved
    private static XmlParser createXmlParser() {
        XmlParser parser = new XmlParser()
        parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        parser
    }

    @Override
/**
 * Execute different actions according to which form was submitted
 *
 */
    protected String doExecute() {
        // Each request works on a new manager instance rather than the injected bh.
        BehaviourManager behaviourManager = new BehaviourManagerImpl()

        webResourceManager.requireResource("com.elvera.jira.plugin.Behaviours:codemirror")
        // Cancel is checked first so that no other branch acts on a cancelled form.
        if (request.getParameter("Cancel")) {
            String cancel = request.getParameter("cancelUrl")
            if (cancel) {
                return getRedirect(cancel)
            }
            return getRedirect('Behaviours.jspa')
        }
        if (request.getParameter("enableLogging")) {
            String enableLogging = request.getParameter("enableLogging")
            if (enableLogging == "true") {
                log.debug("start logging")
                Category.getInstance('com.elvera.jira.groovy').setLevel(Level.DEBUG)
            } else {
                Category.getInstance('com.elvera.jira.groovy').setLevel(Level.WARN)
            }
            return getRedirect('Behaviours.jspa')
        }
        // Rebuilds the config from the form via requestToNode, saves it under the same id and
        // returns to that behaviour's edit page.
        if (request.getParameter("updateBehaviour")) {
            Node node = requestToNode(request)
            behaviourManager.setConfig(Integer.parseInt(request.getParameter("id")), node)
            return getRedirect("EditBehaviour.jspa?id=" + request.getParameter('id'))
        }
        // This branch does not return: it only preloads clazz, methodName and script for the view,
        // then falls through to the checks below and finally super.doExecute().
        if (request.getParameter("editValidator")) {
            Map valMethod = getBehaviour().getValidatorMethod(getKount() as Integer)
            setClazz(valMethod['clazz'])
            setMethodName(valMethod['methodName'])
            setScript(valMethod['script'])
        }
        // The submitted XML replaces the stored config wholesale; doValidation has already parsed
        // it with the same parser and recorded an error on failure.
        if (request.getParameter("updateBehaviourName")) {
            Node node = createXmlParser().parseText(request.getParameter("BehaviourXML"))
            node.@name = request.getParameter("name") ?: node.@name
            // Unlike the name, an empty description is stored as an empty string, so the
            // description can be cleared.
            node.@description = request.getParameter("description") ?: ''
            behaviourManager.setConfig(Integer.parseInt(request.getParameter("id")), node)
            return getRedirect("Behaviours.jspa")
        }
        // Creating a config does not redirect; control falls through to the later checks and the
        // default result.
        if (request.getParameter("Add") == "Add") {
            behaviourManager.createConfig(request.getParameter("name"), request.getParameter("behaviourDescription"))
        }
        if (request.getParameter("deleteAllMappings") == "true") {
            log.debug("deleteAllMappings... really?")
            behaviourManager.deleteAllMappings()
        }
        if (request.getParameter("Delete") == "true") {
            behaviourManager.deleteConfig(Integer.parseInt(request.getParameter("id")))
        }
        if (request.getParameter("Add") == "Add Mapping") {
            log.debug("Create new behaviour mappings")
            Node doc = behaviourManager.getMappings()
            Map params = request.getParameterMap()
            // If no issue types were chosen, or the first one is 0, the project gets a
            // project-wide mapping; otherwise one issuetype child per type. For example projects
            // 10000 with issue types 1 and 3 yields one project element with two issuetype
            // children, each pointing at behaviourId. Any earlier mapping for the same project and
            // type is removed first, and the returned document replaces doc.
            params.get("projects").each { p ->
                if ((params['issuetypes'] ?: ['0'])[0] == '0') {
                    doc = behaviourManager.deleteMapping(p, '0', doc, request.getParameter("behaviourId") as Integer)
                    Node projNode = new Node(doc, 'project', [pid: p, configuration: request.getParameter("behaviourId") ])
                    return projNode
                } else {
                    log.debug("Add config with issue types")
                    // The project element is reused when it already exists among doc's children,
                    // so several issue types for one project share one element.
                    params['issuetypes'].each { issueTypeId ->
                        doc = behaviourManager.deleteMapping(p, issueTypeId, doc, request.getParameter("behaviourId") as Integer)
                        Node projNode = doc.find { Node n -> n.'@pid' == p }
                        if (!projNode) {
                            projNode = new Node(doc, 'project', [pid: p])
                        }
                        new Node(projNode, 'issuetype', [id: issueTypeId, configuration: request.getParameter("behaviourId")])
                    }

                }
            }

            // The whole mappings document is saved once, after every project and issue type has
            // been applied.
            behaviourManager.setMappings(doc)
            return getRedirect("Behaviours.jspa")
        }
        // This overload takes no document and uses the id parameter as the behaviour id.
        if (request.getParameter("deleteMapping") == "true") {
            behaviourManager.deleteMapping(request.getParameter("pid"), request.getParameter("issueType"), getId())
            return getRedirect("Behaviours.jspa")
        }
        // Reached when no redirecting branch applied, for example a plain view, an Add or a
        // Delete.
        return super.doExecute()
    }

    @Override
    protected void doValidation() {
        super.doValidation()

        webResourceManager.requireResource("com.elvera.jira.plugin.Behaviours:codemirror")
        if (request.getParameter("Cancel")) {
            return
        }
        // A name is required for a new behaviour unless the same request is an updateBehaviour.
        if (request.getParameter("Add") == "Add" && !request.getParameter("updateBehaviour")) {
            if (!request.getParameter("name")) {
                addError("name", "You must specify a behaviour name.")
            }
        } else if (request.getParameter("updateBehaviourName")) {
            try {
                createXmlParser().parseText(request.getParameter("BehaviourXML"))
            } catch (SAXException e) {
                log.error("Failed XML parsing: ${e.message}")
                addError("behaviourXML", "Parsing XML failed: ${e.message}")
            }
            if (!request.getParameter("name")) {
                addError("name", "You must specify a behaviour name.")
            }
        } else if (request.getParameter("Add") == "Add Mapping") {
            log.debug("Any project selected?")
            if (!request.getParameter("projects")) {
                addError("projects", "Please select a project.")
            }
        } else if (request.getParameter("clearCache")) {
            log.debug("Clear GroovyClassLoader class cache.")
            bh.getGroovyClassLoader().clearCache()
        } else if (request.getParameter("updateValidator")) {
            log.debug("updateValidator")
            String className = request.getParameter('clazz')
            String methodName = request.getParameter('methodName')
            String script = request.getParameter('script')
            // Exactly one of script and class is allowed: both given gives true ^ true = false,
            // neither gives false ^ false = false, and each case is rejected.
            if (!((script as boolean) ^ (className as boolean))) {
                String errorMsg = 'Must enter a script or a class and method (or press Cancel)'
                addError("clazz", errorMsg)
                addError("script", errorMsg)
                return
            }
            // A class needs a method and the reverse; these errors do not return at once but stop
            // the request at the errors check below.
            if ((className as boolean) ^ (methodName as boolean)) {
                if (!className) addError("clazz", "Please select a class.")
                if (!methodName) addError("methodName", "Please select a method.")
            }

            Class scriptClass = null
            try {
                log.debug("Clear GroovyClassLoader class cache.")
                // Clearing the cache first makes the loader compile the current source instead of
                // reusing a class loaded earlier.
                bh.getGroovyClassLoader().clearCache()

                if (className) {
                    scriptClass = GroovyScriptLoader.getScript(bh, className)
                } else {
                    scriptClass = GroovyScriptLoader.getScriptFromString(bh, script)
                }
                // The class is instantiated to check its type, so its constructor runs during
                // validation.
                if (className && !(scriptClass.newInstance() instanceof FieldBehaviours)) {
                    addError("clazz", "Class must extend " + FieldBehaviours + ".")
                }
            } catch (ClassNotFoundException e) {
                addError("clazz", "Class not found.")
            } catch (CompilationFailedException e) {
                addError("clazz", "Compilation failure: "+e.message)
            } catch (Exception e) {
                addError("clazz", e.message)
            }
            // Any error recorded so far, including a missing class or method, ends validation
            // before the method lookup.
            if (errors) return
            if (className) {
                try {
                    // The lookup passes an empty argument type list, so only a method that takes
                    // no parameters is accepted.
                    MetaMethod method = scriptClass.metaClass.getMetaMethod(methodName, [] as Class[])
                    if (!method) {
                        addError("methodName", "Could not find method, or method does not have correct signature.")
                    }
                } catch (Exception e) {
                    log.error("Exception", e)
                    addError("Unexpected exception", e.message)
                }
            }
        }
    }
    /**
     * Serialises the currently stored mappings for display.
     */
    String getMappingsAsXml() {
        BehaviourManager behaviourManager = new BehaviourManagerImpl()
        behaviourManager.getMappingsAsXML(behaviourManager.getMappings())
    }
    Map getAllConfigs() {
        BehaviourManager behaviourManager = new BehaviourManagerImpl()
        behaviourManager.getAllConfigs()
    }
    /**
     * Throws NumberFormatException when the id parameter is absent or not a number.
     */
    int getId() {
        Integer.parseInt(request.getParameter("id"))
    }
    /**
     * Submitted XML wins over the stored copy, so a form shown again after a parse error keeps the
     * user's text.
     */
    String getXMLById() {
        if (request.getParameter('BehaviourXML')) {
            return request.getParameter('BehaviourXML')
        } else {
            BehaviourManager behaviourManager = new BehaviourManagerImpl()
            behaviourManager.getBehaviourById(Integer.parseInt(request.getParameter("id"))).asXML
        }
    }
    /**
     * getName and getDescription likewise prefer the submitted value and otherwise read the stored
     * behaviour.
     */
    String getName() {
        if (request.getParameter("name")) {
            return request.getParameter("name")
        } else {
            return getBehaviour().getName()
        }
    }
    String getKount() {
        request.getParameter("kount")
    }
    String getDescription() {
        if (request.getParameter("description")) {
            return request.getParameter("description")
        } else {
            return getBehaviour().getDescription()
        }
    }

    /**
     * Each call loads the behaviour again through a new manager, so repeated getters re-read the
     * stored config.
     */
    Behaviour getBehaviour() {
        BehaviourManager behaviourManager = new BehaviourManagerImpl()
        behaviourManager.getBehaviourById(Integer.parseInt(request.getParameter("id")))
    }
    BehaviourManager getBehaviourManager() {
        new BehaviourManagerImpl()
    }
    /**
     * Standard and sub-task issue types are joined into one collection for the mapping form.
     */
    Collection getAllIssueTypes() {
        ComponentManager componentManager = ComponentManager.getInstance()
        ConstantsManager constantsManager = componentManager.getConstantsManager()
        constantsManager.getIssueTypes() + constantsManager.getSubTaskIssueTypes()
    }

    Collection getAllProjects() {
        ComponentManager componentManager = ComponentManager.getInstance()
        componentManager.getProjectManager().getProjects()
    }

    WorkflowDescriptor getGuideWorkflow() {
        ComponentManager componentManager = ComponentManager.getInstance()
        // A missing attribute and the literal string null both mean no guide workflow, in which
        // case the result is null.
        String guideWorkflow = behaviour.getGuideWorkflow()
        (guideWorkflow && guideWorkflow != "null") ? componentManager.getWorkflowManager().getWorkflow(guideWorkflow).getDescriptor() : null
    }

    /**
     * Returns true when the workflow manager yields a workflow for the stored name, since a
     * non-null result counts as true, and false when the lookup throws FactoryException.
     */
    boolean isValidGuideWorkflow() {
        ComponentManager componentManager = ComponentManager.getInstance()
        String guideWorkflow = behaviour.getGuideWorkflow()
        if (!guideWorkflow || guideWorkflow == "null") return false
        try {
            return componentManager.getWorkflowManager().getWorkflow(guideWorkflow)
        } catch (FactoryException e) {
            log.debug("No wf")
            return false
        }
    }
    /**
     * Gathers the actions of every step of the guide workflow, or an empty list when there is
     * none.
     */
    Collection getAllActions() {
        def allActions = []
        if (!getGuideWorkflow()) return []
        getGuideWorkflow().getSteps().each { StepDescriptor stepDescriptor ->
            stepDescriptor.getActions().each { ActionDescriptor actionDescriptor ->
                allActions.add(actionDescriptor)
            }
        }
        // An action reachable from several steps appears once, by id, and the list is then ordered
        // by name.
        allActions.unique { it.id }.sort { it.name }
    }
    /**
     * Steps of the guide workflow ordered by name, empty when no guide workflow is set.
     */
    Collection getAllSteps() {
        def allSteps = []
        if (!getGuideWorkflow()) return []
        getGuideWorkflow().getSteps().each { StepDescriptor stepDescriptor ->
            allSteps.add(stepDescriptor)
        }
        allSteps.sort { it.name }
    }
    Collection getAllWorkflows() {
        ComponentManager componentManager = ComponentManager.getInstance()
        componentManager.getWorkflowManager().getWorkflows()
    }

    /**
     * Navigable fields plus comment, minus any whose name starts with a question mark, ordered by
     * name ignoring case.
     */
    Collection getAllFields() {
        ComponentManager componentManager = ComponentManager.getInstance()
        FieldManager fieldManager = componentManager.getFieldManager()
        Set fields = fieldManager.getAllAvailableNavigableFields()
        fields.add(fieldManager.getField('comment'))
        fields.findAll { Field field ->
            !field.getName().startsWith('?')
        }.sort { Field a, Field b ->
            (a.getName() && b.getName()) ? (a.getName().compareToIgnoreCase(b.getName())) : -1
        }
    }
    /**
     * Empty string when no config id was requested.
     */
    String getSelectedConfig() {
        request.getParameter("id") ?: ''
    }
    /**
     * True only when the package category is at exactly DEBUG, the level the enableLogging branch
     * sets.
     */
    boolean isLogging() {
        Category.getInstance('com.elvera.jira.groovy').getLevel() == Level.DEBUG
    }
    String getClazz() {
        clazz
    }
    void setClazz(String clazz) {
        this.clazz = clazz
    }
    String getMethodName() {
        methodName
    }
    void setMethodName(String methodName) {
        this.methodName = methodName
    }
    String getScript() {
        script
    }
    void setScript(String script) {
        this.script = script
    }
    /**
     * requestToNode applies field-level edits only when this has been given a value.
     */
    void setFieldId(String fieldId) {
        this.fieldId = fieldId
    }
    String getFieldId() {
        fieldId
    }
}
