/*
 * Starts the plug-in on the host: loads the host data file, reads atlassian-plugin.xml and creates
 * its component, custom field types and webwork actions by constructor injection. With Groovy
 * script paths as arguments it runs each script and prints what it returns; otherwise it serves
 * the actions as /secure/admin/<alias>.jspa and issues as /browse/<KEY> on 127.0.0.1.
 * Settings: -Dbehaviours.data (default stubs/data.xml), -Dbehaviours.port (default 8080).
 */
package com.elvera.jira

import com.atlassian.jira.ComponentManager
import com.atlassian.jira.issue.Issue
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.apache.velocity.VelocityContext
import org.apache.velocity.app.VelocityEngine
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader
import webwork.action.ActionContext
import webwork.action.ServletActionContext
import webwork.util.BeanUtil

import javax.servlet.http.HttpServletRequest
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

import static groovy.xml.XmlUtil.escapeXml

/**
 * Holds the loaded host, the parsed plug-in descriptor, the action nodes keyed by alias and one
 * Velocity engine. The constructor fills all four, so runScript, serve, handle, runAction and
 * browse work only on a constructed instance.
 */
class Start {
    ComponentManager host
    Node descriptor
    /**
     * Keyed by each action's alias attribute; runAction looks up the first group of its path
     * pattern here.
     */
    Map<String, Node> actions = [:]
    VelocityEngine velocity = new VelocityEngine()

    /**
     * Arguments may hold comma-separated paths: findAll drops empty arguments, then each one is
     * split on commas and flattened, so ["a.groovy,b.groovy", ""] gives [a.groovy, b.groovy].
     */
    static void main(String[] args) {
        // The host and all plug-in modules are set up before either branch, so scripts and served
        // pages see the same registered components.
        Start start = new Start(new File(System.getProperty('behaviours.data', 'stubs/data.xml')))
        List<String> scripts = args.findAll()*.split(',').flatten()
        if (scripts) {
            scripts.each { println start.runScript(new File(it)) }
        } else {
            // Integer.getInteger falls back to 8080 when the property is absent or not a number.
            start.serve(Integer.getInteger('behaviours.port', 8080))
        }
    }

    Start(File data) {
        // Loaded first, since every later step registers modules in it or, through create, takes
        // constructor arguments from it.
        host = ComponentManager.load(data)
        descriptor = new XmlParser().parse(Start.getResourceAsStream('/atlassian-plugin.xml'))
        descriptor.resource.findAll { it.@type == 'i18n' }.each { host.getJiraAuthenticationContext().i18nBundles << it.@location }
        // Each component is registered under the class named by its interface element, so later
        // creations that ask for that interface by type can be given it.
        descriptor.component.each { Node c -> host.register(Class.forName(c.interface.text()), create(Class.forName(c.@class))) }
        descriptor.'customfield-type'.each { Node t ->
            def type = create(Class.forName(t.@class))
            // The complete key joins the plug-in key and the type key with a colon, for example p
            // and t give "p:t". Templates map each resource name to its location; browse reads the
            // "view" and "edit" entries.
            type.init(new CustomFieldTypeModuleDescriptor(completeKey: "${descriptor.@key}:${t.@key}", module: type,
                    templates: t.resource.collectEntries { [it.@name, it.@location] }))
            // The GString key is turned into a String because a GString and an equal String have
            // different hash codes, and lookups by a plain String id would miss it.
            host.getCustomFieldManager().types["${descriptor.@key}:${t.@key}".toString()] = type
        }
        descriptor.webwork1.actions.action.each { Node a -> actions[a.@alias] = a }
        // Templates are found on the classpath by the locations given in the descriptor resources.
        velocity.setProperty('resource.loader', 'class')
        velocity.setProperty('class.resource.loader.class', ClasspathResourceLoader.name)
        velocity.setProperty('runtime.log.logsystem.class', 'org.apache.velocity.runtime.log.Log4JLogChute')
        velocity.setProperty('runtime.log.logsystem.log4j.logger', 'velocity')
        // Called after every property is set, because the engine reads its configuration when it
        // initialises.
        velocity.init()
        // Runs last, once the components and custom field types are in place.
        host.getIssueManager().reindexAll()
    }

    /** Creates the class with its one constructor, taking each argument from the host by type. */
    Object create(Class type) {
        def constructor = type.getConstructors()[0]
        // Each parameter type is resolved through ComponentManager by type. The list is turned
        // into an Object[] so that newInstance receives it as its argument array.
        constructor.newInstance(constructor.getParameterTypes().collect { ComponentManager.getComponentInstanceOfType(it) } as Object[])
    }

    Object runScript(File script) {
        // Scripts get Start's class loader, so they can use the plug-in and host classes; the
        // value of the script's last statement is what main prints.
        new GroovyShell(Start.classLoader).evaluate(script)
    }

    void serve(int port) {
        // Bound to the loopback address only; a backlog of 0 leaves the queue length to the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext('/') { HttpExchange exchange -> handle(exchange) }
        server.start()
        println "Serving http://127.0.0.1:${port}/secure/admin/Behaviours.jspa"
    }

    void handle(HttpExchange exchange) {
        // Query and body parameters are merged with the body's values replacing the query's on the
        // same name, for example ?action=2 with a body of action=3 gives action ['3']. An empty
        // body parses to an empty map.
        Map<String, String[]> params = parse(exchange.getRequestURI().getRawQuery()) + parse(exchange.getRequestBody().text)
        String path = exchange.getRequestURI().getPath()
        int status = 200
        String body
        try {
            // Only /browse/ paths take the issue branch, and only a POST there saves values; every
            // other path is treated as an action.
            body = path.startsWith('/browse/') ? browse(path - '/browse/', params, exchange.getRequestMethod() == 'POST') : runAction(path, params)
        } catch (Exception e) {
            // Any exception, including the FileNotFoundException for an unknown path or issue, is
            // answered with status 500 and its escaped text.
            status = 500
            body = '<pre>' + escapeXml(e.toString()) + '</pre>'
        }
        // A "redirect:" prefix, as returned by runAction and browse, becomes a Location header
        // with status 302 and an empty body.
        if (body.startsWith('redirect:')) {
            exchange.getResponseHeaders().add('Location', body - 'redirect:')
            status = 302
            body = ''
        }
        exchange.getResponseHeaders().add('Content-Type', 'text/html; charset=UTF-8')
        byte[] bytes = body.getBytes('UTF-8')
        // A length of -1 tells HttpServer there is no body, whereas 0 would mean a chunked body.
        exchange.sendResponseHeaders(status, bytes.length ?: -1)
        exchange.getResponseBody().withStream { it.write(bytes) }
    }

    static Map<String, String[]> parse(String query) {
        Map<String, List<String>> params = [:]
        (query ?: '').tokenize('&').each { String pair ->
            List<String> kv = pair.split('=', 2).collect { URLDecoder.decode(it, 'UTF-8') }
            // Map.get with a default stores the new list on first use, so repeated names keep
            // every value in order, for example "x=1&x=2" gives x ['1', '2'].
            params.get(kv[0], []) << (kv.size() > 1 ? kv[1] : '')
        }
        params.collectEntries { k, v -> [k, v as String[]] }
    }

    /** Runs the action of the alias as webwork does, and answers with its view or its redirect. */
    String runAction(String path, Map<String, String[]> params) {
        // The alias is required and a "!command" suffix is optional, for example
        // /secure/admin/EditBehaviour!default.jspa gives the alias EditBehaviour and the command
        // default.
        def match = path =~ /^\/secure\/admin\/(\w+)(?:!(\w+))?\.jspa$/
        Node config = match ? actions[match[0][1]] : null
        if (!config) throw new FileNotFoundException(path)
        // The parameters are set before the action is created, so its constructor and setters can
        // already read them.
        setRequest(params)
        def action = create(Class.forName(config.@name))
        // The first value of each parameter is copied onto the action property of the same name.
        BeanUtil.setProperties(ActionContext.getSingleValueParameters(), action)
        if (match[0][2]) action.setCommand(match[0][2])
        String result = action.execute()
        // A redirect URL set by the action wins over its result, so no view is rendered in that
        // case.
        if (action.redirectUrl) return 'redirect:' + action.redirectUrl
        // The view whose name equals the result is rendered with the action as $action. A result
        // with no view of that name raises an exception, which handle answers with status 500.
        render(config.view.find { it.@name == result }.text(), [action: action])
    }

    /** Shows an issue with its custom fields; a post saves the custom field values through their types. */
    String browse(String key, Map<String, String[]> params, boolean post) {
        Issue issue = host.getIssueManager().getIssueObject(key)
        if (!issue) throw new FileNotFoundException(key)
        // The parameters are set before any type is asked for values, so the types can read, for
        // example, the action parameter from the servlet request.
        setRequest(params)
        def fields = host.getCustomFieldManager().getCustomFieldObjects(issue)
        if (post) {
            // Only posted fields are saved, each with the first value posted for it.
            fields.findAll { params.containsKey(it.getId()) }.each { field ->
                def type = field.getCustomFieldType()
                String value = params[field.getId()][0]
                // When the persister returns null the issue has no stored value for the field yet,
                // so the value is created; otherwise it is updated.
                if (ComponentManager.getComponentInstanceOfType(CustomFieldValuePersister).getValues(field, issue.getId(), null) == null) {
                    type.createValue(field, issue, value)
                } else {
                    type.updateValue(field, issue, value)
                }
            }
            host.getIssueManager().reindex(issue)
            // The redirect keeps the action parameter, for example action 2 on DTT-1753 gives
            // /browse/DTT-1753?action=2.
            return "redirect:/browse/${key}" + (params.action ? "?action=${params.action[0]}" : '')
        }
        // When the type has a template of the given name, it is rendered with the type's Velocity
        // parameters. Otherwise the view shows the escaped value from getValueFromIssue, with ""
        // for null, and an edit with no template shows nothing.
        def renderField = { field, String template ->
            def type = field.getCustomFieldType()
            String location = type.getDescriptor().templates[template]
            location ? render(location, type.getVelocityParameters(issue, field, null)) : (template == 'view' ? escapeXml(type.getValueFromIssue(field, issue) ?: '') : '')
        }
        // The hidden input carries the action parameter into the post, so the save runs under the
        // same action as the view.
        String actionField = params.action ? "<input type=\"hidden\" name=\"action\" value=\"${escapeXml(params.action[0])}\">" : ''
        "<html><body><h1>${issue.getKey()}: ${escapeXml(issue.getSummary() ?: '')}</h1>" +
                "<p>Components: ${escapeXml(issue.getComponents()*.name.join(', '))}</p><dl>" +
                fields.collect { "<dt>${it.getName()}</dt><dd>${renderField(it, 'view')}</dd>" }.join('\n') +
                "</dl><form method=\"post\">${actionField}" +
                fields.findAll { it.getCustomFieldType().getDescriptor().templates.edit }.collect { "<p>${it.getName()}: ${renderField(it, 'edit')}</p>" }.join('\n') +
                '<input type="submit" value="Update"></form></body></html>'
    }

    /** Hands the parameters to webwork and to the servlet request that the plug-in reads. */
    static void setRequest(Map<String, String[]> params) {
        ActionContext.setParameters(params)
        // Webwork gets both the full arrays and the first value of each name.
        ActionContext.setSingleValueParameters(params.collectEntries { k, v -> [k, v[0]] })
        // The proxy answers only the four parameter methods; every other request method returns
        // null.
        ServletActionContext.setRequest((HttpServletRequest) Proxy.newProxyInstance(Start.classLoader, [HttpServletRequest] as Class[], { proxy, method, args ->
            switch (method.name) {
                case 'getParameter': return params[args[0]]?.getAt(0)
                case 'getParameterValues': return params[args[0]]
                case 'getParameterMap': return params
                case 'getParameterNames': return Collections.enumeration(params.keySet())
                default: return null
            }
        } as InvocationHandler))
    }

    String render(String template, Map context) {
        StringWriter writer = new StringWriter()
        velocity.getTemplate(template).merge(new VelocityContext(context), writer)
        writer.toString()
    }
}
