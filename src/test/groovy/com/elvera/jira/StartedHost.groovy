/* Test base: a fresh start on the example data for each test, with the plug-in's component. */
package com.elvera.jira

import com.atlassian.jira.ComponentManager
import com.elvera.jira.groovy.BehaviourManager
import org.junit.Before

abstract class StartedHost {
    Start start
    BehaviourManager bh

    @Before
    void startHost() {
        start = new Start(new File('stubs/data.xml'))
        bh = ComponentManager.getComponentInstanceOfType(BehaviourManager)
    }

    /** Runs an admin action as the start serves it; values may be strings or lists. */
    String page(String alias, Map params = [:]) {
        start.runAction("/secure/admin/${alias}.jspa", params.collectEntries { k, v -> [k, (v instanceof List ? v : [v]) as String[]] })
    }

    String xml(int id) {
        bh.getBehaviourById(id).asXML
    }
}
