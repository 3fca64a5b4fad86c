/*
 * Stores behaviour configurations and the XML mapping tree that ties projects and issue types to
 * configuration ids, with all persistence delegated to one storage object. Validation requests
 * arrive as JSON form data, which is turned into plain Groovy lists and maps; a Behaviour is
 * resolved for the project, issue type and action, and each validator registered for the changed
 * field is instantiated, given the behaviour and form through its metaclass, run, and asked to
 * merge its output into one result map. Mapping edits read the whole tree from storage, change it
 * in memory and write it back.
 */
package com.elvera.jira.groovy

import com.atlassian.jira.ComponentManager
import com.atlassian.jira.config.ConstantsManager
import com.atlassian.jira.issue.Issue
import com.atlassian.jira.project.ProjectManager
import com.atlassian.jira.security.JiraAuthenticationContext
import com.atlassian.jira.util.I18nHelper
import com.atlassian.jira.util.json.JSONArray
import com.atlassian.jira.util.json.JSONObject
import groovy.xml.XmlUtil
import org.apache.log4j.Category
import org.ofbiz.core.entity.GenericValue

class BehaviourManagerImpl implements BehaviourManager {
    Category log = Category.getInstance(BehaviourManagerImpl)

    public GroovyClassLoader gcl = new GroovyClassLoader()

    /**
     * Every config and mapping read or write goes through this one object, so each method sees
     * whatever state the last write left.
     */
    private BehaviourStorage storage = new BehaviourStoragePropertiesImpl()

    GroovyClassLoader getGroovyClassLoader() {
        return gcl
    }

    /**
     * Serialises the node it is given, not the stored mappings, by printing it through
     * XmlNodePrinter into an in-memory writer.
     */
    String getMappingsAsXML(Node node) {
		StringWriter writer = new StringWriter()
		XmlNodePrinter xmlNodePrinter = new XmlNodePrinter(new PrintWriter(writer))
		xmlNodePrinter.print(node)
		return writer.toString()
	}
	
	boolean setMappings(Node node) {
		storage.setMappings(node)
	}

	Node getMappings() {
		storage.getMappings()
	}

    /**
     * Keys are numeric strings, so they are sorted as integers: "10" follows "9" instead of "1".
     * The [:] literal is a LinkedHashMap, which keeps that order. A non-numeric key throws
     * NumberFormatException.
     */
    Map getAllConfigs() {
        Map configs = storage.getAllConfigs()

        Map sortedConfigs = [:]
        configs.keySet().sort({ a, b ->
            Integer.parseInt(a).compareTo(Integer.parseInt(b))
        }).each({ k ->
            sortedConfigs.put(k, configs[k])
        })
        return sortedConfigs
    }

    /**
     * This method is used to convert the form object returned to use from JS which is Java types
     * to our Groovy types
     */
    Object getAsActualType(Object o) {
        // Recurses through nested JSON arrays and objects, so a whole form becomes lists and maps
        // at every depth.
        def n = null
        if (o instanceof JSONArray) {
            n = []
            // Guards the empty array, because in Groovy 0..-1 is a reversed range that would visit
            // indexes 0 and -1.
            if (o.length()) {
                (0..o.length() - 1).each({ int i ->
                    n.add(getAsActualType(o.get(i)))
                })
            }
        }
        else if (o instanceof JSONObject) {
            n = [:]
            o.keys().each({ String k ->
                n.put(k, getAsActualType(o.get(k)))
            })
        }
        else {
            // Scalars are returned unchanged.
            return o
        }
        return n
    }

    Map runValidator(String fieldName, String form) {
        return runValidator(fieldName, getAsActualType(new JSONObject(form)) as Map)
    }

    /**
     * When the form carries an issue "id", the project and issue type come from that issue and the
     * action comes from the form, defaulting to 0. Without an id, "pid" and "issuetype" must be
     * numeric strings, or parseLong throws.
     */
    Map runValidator(String fieldName, Map form) {
        long pid = 0
        long issueTypeId = 0
        Integer actionId = 0
        Issue issue = null
        if (form["id"]) {
            issue = ComponentManager.getInstance().getIssueManager().getIssueObject(Long.parseLong(form["id"]))
            pid = issue.getProjectObject().getId()
            issueTypeId = issue.getIssueType().get("id").toLong()
            actionId = form["action"] ? Integer.parseInt(form["action"]) : 0
        }
        else {
            pid = Long.parseLong(form["pid"])
            issueTypeId = Long.parseLong(form["issuetype"])
            actionId = 0
        }
        Behaviour b = getBehaviour(pid, issueTypeId, actionId, null)
        // A return inside the each closure below ends only the current validator, so the remaining
        // validators still run. With no behaviour mapped, no validator runs.
        def rt = b?.getValidators()
        def ret = [:]
        // Each entry is a map with "clazz", "methodName" and "script" keys.
        List methods = b?.getValidatorMethods(fieldName) ?: []
        methods.each({ Map tmp ->
            String clazzName = tmp["clazz"]
            String methodName = tmp["methodName"]
            String script = tmp["script"]
            def validator = null
            Class clsClass = null
            // An inline script is compiled from its text, and its run method is called whatever
            // methodName says.
            if (script) {
                clsClass = GroovyScriptLoader.getScriptFromString(this, script)
                methodName = "run"
            }
            else {
                clsClass = GroovyScriptLoader.getScript(this, clazzName)
            }
            try {
                if (clsClass) {
                    validator = clsClass.newInstance()
                    MetaClass metaClazz = validator.metaClass
                    // These properties are injected before the validator method is invoked, so the
                    // method can read the behaviour, the changed field and the form.
                    metaClazz.setProperty(validator, "b", b)
                    metaClazz.setProperty(validator, "fieldChanged", fieldName)
                    metaClazz.setProperty(validator, "formContents", form)
                    // The underlying issue is exposed only for action -1. It is non-null only when
                    // the form carried an issue id.
                    if (actionId == -1) {
                        log.debug(issue.class.getName())
                        metaClazz.setProperty(validator, "underlyingIssue", issue)
                    }
                }
                else {
                    log.error("No class")
                    return null
                }
            }
            catch (ClassNotFoundException e) {
                log.error("Cannot find class: ${clazzName}", e)
                return rt
            }
            catch (Exception e) {
                log.error("Validation exception.", e)
                return rt
            }

            MetaMethod method
            try {
                method = validator.metaClass.getMetaMethod(methodName, [] as Class[])
                if (!method) {
                    log.error("Could not find method: ${methodName}")
                    return rt
                }
                method.invoke(validator, [] as Object[])

                // toMap receives the map built so far, and its return value replaces ret. With two
                // validators on one field, the second's toMap therefore gets the first one's
                // output and builds on it.
                method = validator.metaClass.getMetaMethod("toMap", [Map.class] as Class[])
                ret = method.invoke(validator, [ret] as Object[])
            }
            catch (MissingPropertyException e) {
                log.error("Found class ${clazzName} but could not find method ${methodName}", e)
            }
            catch (Exception e) {
                log.error("Something went wrong with  method ${methodName} in class ${clazzName}", e)
            }
            if (log.isDebugEnabled()) {
                log.debug("Returning map: ${ret}")
            }
        })
        addTranslations(ret)
        return ret
    }

    /**
     * Looks up four message keys through the authentication context's I18nHelper and stores them
     * under "__I18N__" in the result. The value of the assignment, the translations map, is
     * returned.
     */
    public static Object addTranslations(LinkedHashMap rt) {
        I18nHelper i18n = getI18nBean()
        Map translations = [:]
        ["field.title.missing.value", "submit.error.message", "submit.error.message.correct", "no.permission.to.edit.field"].each({String key ->
            translations[key] = i18n.getText(key)
        })
        return rt["__I18N__"] = translations
    }

    Behaviour getBehaviourById(int id) {
        return new Behaviour(getConfigById(id))
    }

    /**
     * Only checks that at least one configuration maps to this project and issue type. Resolving
     * the actual validators is left to the Behaviour constructor.
     */
    Behaviour getBehaviour(Long pid, Long issueTypeId, int actionId, Long issueId) {
        List configFor = getConfigsFor(pid, issueTypeId)
        if (!configFor) {
            return null
        }
        return new Behaviour(pid, issueTypeId, actionId, issueId)
    }

    Behaviour getBehaviour(Issue issue, int actionId) {
        return new Behaviour(issue, actionId)
    }

    Node getConfigById(int id) {
        storage.getConfigById(id)
    }

    /**
     * Malformed XML makes XmlParser throw before anything is stored.
     */
    void setConfig(int id, String xml) {
         Node doc = new XmlParser().parseText(xml)
        setConfig(id, doc)
    }

    void setConfig(int id, Node node) {
        storage.setConfig(id, node)
    }

    /**
     * Matches project nodes for this pid or for -1, which covers all projects. If a project node
     * has any issuetype children, only a child with a matching id counts and the project's own
     * configuration is ignored. Example: a -1 project with configuration 3, plus project 10000
     * whose only child maps issue type 1 to 5, gives [3] for pid 10000, type 2.
     */
    List<Integer> getConfigsFor(Long pid, Long issueTypeId) {
        List rt = []
        Node doc = getMappings()
        List<Node> pNodes = doc.project.findAll({ int pidAsInt = Integer.parseInt(it.@pid); pidAsInt == pid || pidAsInt == -1 })
        pNodes.each({ Node pNode ->
            if (pNode?.find({Node node -> node.name() == 'issuetype'})) {
                Node tmp = pNode?.find({Node node -> node.name() == 'issuetype' && Integer.parseInt(node.@id) == issueTypeId})
                if (tmp) {
                    rt.add(Integer.parseInt(tmp.@configuration))
                }
            }
            else {
                if (pNode?.@configuration) {
                    rt.add(Integer.parseInt(pNode?.@configuration))
                }                
            }
        })
        return rt
    }

    /**
     * Unlike getConfigsFor, this ignores -1 and uses only the first exact project match. An
     * issue-type mapping wins over the project-level one, and 0 means none.
     */
    int getConfigFor(Long pid, Long issueTypeId) {
        Node doc = getMappings()
        Node pNode = doc.project.find({ Integer.parseInt(it.@pid) == pid })
        Node tmp = pNode?.find({Node node -> node.name() == 'issuetype' && Integer.parseInt(node.@id) == issueTypeId})
        if (tmp) {
            return Integer.parseInt(tmp.@configuration)
        }
        if (pNode?.@configuration) {
            return Integer.parseInt(pNode?.@configuration)
        }
        return 0
    }

    boolean deleteConfig(int id) {
        Node doc = getMappings()
        // Project nodes pass "0" as the issue type so deleteMapping takes its project branch. Each
        // call reloads and saves the tree separately.
        doc.depthFirst().findAll({ Node node -> node.@configuration == id.toString() }).each({ Node node ->
            if (node.name() == "issuetype") {
                deleteMapping(node.parent().@pid, node.@id, id)
            }
            else {
                deleteMapping(node.@pid, "0", id)
            }
        })
        storage.deleteConfig(id)
        return true
    }

    void deleteAllMappings() {
        Node doc = getMappings()
        log.debug("Deleting all behaviour mappings")
        log.debug(doc)
        // Replaces the tree with an empty Behaviours root, after logging the old tree.
        setMappings(new XmlParser().parseText("<Behaviours/>"))
    }

    boolean deleteMapping(String pid, String issueType, Integer configId) {
        Node doc = getMappings()
        // Returns whatever setMappings returns, as the last expression.
        doc = deleteMapping(pid, issueType, doc, configId)
        setMappings(doc)
    }

    Node deleteMapping(String pid, String issueType, Node doc, Integer configId) {
        Node n = null
        // "0" parses to 0, which Groovy treats as false, so a zero issue type selects the
        // project-level branch.
        if (Integer.parseInt(issueType)) {
            n = doc.depthFirst().find({
                Node node -> node.name() == 'issuetype' &&
                    node.parent().@pid == pid &&
                    node.@id == issueType && node.@configuration == (configId as String)
            })
            if (n) {
                // If this was the project's last issue type and the project has no configuration
                // of its own, the whole project node goes. Otherwise only the issuetype child is
                // removed.
                if (n.parent().children().size() == 1 && !n.parent().attributes().containsKey("configuration")) {
                    n.parent().parent().remove(n.parent())
                }
                else {
                    n.parent().remove(n)
                }
            }
        }
        else {
            n = doc.depthFirst().find({Node node -> node.name() == 'project' && node.@pid == pid && node.@configuration == (configId as String)})
            if (n) {
                // A project node that still has issue type children keeps them and loses only its
                // configuration attribute.
                if (n.children().size() == 0) {
                    doc.remove(n)
                }
                else {
                    n.attributes().remove("configuration")
                }
            }
        }
        return doc
    }

    /**
     * Unlike the overload above, this matches regardless of configuration id. It drops a project
     * once its last issue type is removed, even if the project had its own configuration, and the
     * project branch removes the project with all its children.
     */
    Node deleteMapping(String pid, String issueType, Node doc) {
        Node n = null
        if (Integer.parseInt(issueType)) {
            n = doc.depthFirst().find({
                Node node -> node.name() == 'issuetype' &&
                    node.parent().@pid == pid &&
                    node.@id == issueType
            })
            if (n) {
                if (n.parent().children().size() == 1) {
                    n.parent().parent().remove(n.parent())
                }
                else {
                    n.parent().remove(n)
                }
            }
        }
        else {
            n = doc.depthFirst().find({Node node -> node.name() == 'project' && node.@pid == pid})
            if (n) {
                doc.remove(n)
            }
        }
        return doc
    }

    boolean createConfig(String name, String desc) {
        Set set = getAllConfigs().keySet()
        def ints = set.collect({ Integer.parseInt(it) })
        // max of an empty list is null, so the first config gets id 1. Existing ids 1, 2 and 7
        // give a new id of 8.
        int maxId = ints.max() ?: 0
        log.debug("maxId is: ${maxId}")
        // name and description are escaped so they cannot break out of the XML attributes
        String safeName = XmlUtil.escapeXml(String.valueOf(name))
        String safeDesc = XmlUtil.escapeXml(String.valueOf(desc))
        setConfig(maxId + 1, "<config use-validator-plugin=\"false\" validate-jira-requiredness=\"false\" name=\"${safeName}\" description=\"${safeDesc}\"/>")
        return true
    }

    /**
     * Each list entry maps a project id to an issue type id, with '0' standing for a project-level
     * mapping. Example: project 10000 mapped to config 4 directly and via issue type 1 gives "4":
     * [["10000":"0"], ["10000":"1"]].
     */
    Map getAllMappings() {
        //result is of structure map(configId, List(mappings))
        def rt = [:]
        Node doc = storage.getMappings()
        def configs = doc.depthFirst().findAll({Node node -> node.attributes().keySet().contains("configuration") }).collect({Node node -> node.@configuration}).unique()
        configs.each({ configId ->
            rt[configId] = []
        })

        configs.each({ configId ->
            doc.depthFirst().findAll({Node node -> node.@configuration == configId }).each({ Node node ->
                def tmp = [:]
                if (node.name() == "project") {
                    tmp[node.@pid] = '0'
                }
                else if (node.name() == "issuetype") {
                    tmp[node.parent().@pid] = node.@id
                }
                rt[configId].add(tmp)
            })
        })
        return rt
    }

    String getProjectName(id) {
        if (id instanceof String) {
            id = Long.parseLong(id)
        }
        // -1 is the same all-projects wildcard that getConfigsFor matches.
        if (id == -1) {
            return "All Projects"
        }
        else {
            ProjectManager projectManager = ComponentManager.getInstance().getProjectManager()
            return projectManager.getProjectObj(id)?.getName() ?: "Project (${id}) not found"
        }
    }

    String getIssueTypeName(String id) {
        return getIssueTypeName(Integer.parseInt(id))
    }

    String getIssueTypeName(int id) {
        ConstantsManager constantsManager = ComponentManager.getInstance().getConstantsManager()
        // Issue type ids are compared as strings, because the GenericValue holds the id as text.
        GenericValue issueType = constantsManager.getAllIssueTypes().find({GenericValue gv -> gv.get("id") == id.toString()})
        return issueType?.get("name") ?: "Issue type (${id}) not found"
    }


    /**
     * Static so that the static addTranslations can call it; the helper comes from the
     * JiraAuthenticationContext component.
     */
    protected static I18nHelper getI18nBean() {
		return ComponentManager.getComponentInstanceOfType(JiraAuthenticationContext.class).getI18nBean()
	}
}
