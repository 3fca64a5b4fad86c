/*
 * Runs the SetComponent script on fresh example data, expects it to return null, then checks that
 * one issue now has the new summary and only the component MyComponent.
 */
package com.elvera.jira

import com.atlassian.jira.ComponentManager
import org.junit.Test

class SetComponentTest extends StartedHost {

    @Test
    void scriptChangesSummaryAndComponents() {
        assert start.runScript(new File('src/main/groovy/SetComponent.groovy')) == null
        def issue = ComponentManager.getInstance().getIssueManager().getIssueObject('DTT-1753')
        assert issue.getSummary() == 'my new summary'
        assert issue.getComponents()*.name == ['MyComponent']
    }
}
