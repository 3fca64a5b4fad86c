/*
 * Checks which field flags the behaviour rules produce for the example issue of project 10001,
 * issue type 1. Each test stores a config with bh.setConfig and reads the result through flagged,
 * changing the workflow action, the current user and the workflow step between assertions.
 */
package com.elvera.jira

import com.atlassian.jira.ComponentManager
import com.atlassian.jira.user.util.UserManager
import org.junit.Test

class BehaviourRulesTest extends StartedHost {

    /** Field ids whose flag is set for the example issue (reporter sampleuser, assignee admin, status Open) and the action. */
    List flagged(String flag, int action, Long issueId = 10000L) {
        // The __I18N__ entry is skipped because it holds texts and not field flags. Flags are
        // compared with the string 'true', and the ids are sorted so that the assertions do not
        // depend on map order.
        bh.getBehaviour(10001L, 1L, action, issueId).getValidators().findAll { k, v -> k != '__I18N__' && v[flag] == 'true' }.keySet().sort()
    }

    @Test
    void whenAndExceptConditionsOfEachKind() {
        bh.setConfig(1, '''<config guideWorkflow="classic">
            <field id="summary" hidden="true"><when action="2"/></field>
            <field id="description" hidden="true"><when step="1"/></field>
            <field id="environment" hidden="true"><when step="6"/></field>
            <field id="priority" hidden="true"><when role="10001"/></field>
            <field id="duedate" hidden="true"><when role="10000"/><except group="jira-administrators"/></field>
            <field id="assignee" hidden="true"><when group="GRP1"/></field>
            <field id="reporter" hidden="true"><when user="admin"/></field>
            <field id="components" hidden="true"><when reporter="true"/></field>
            <field id="versions" hidden="true"><when assignee="true"/></field>
            <field id="fixVersions" hidden="true"><when custom-field-user="customfield_10000"/></field>
            <field id="customfield_10001" hidden="true"><except user="sampleuser"/></field>
            </config>''')
        // With no workflow action (-1), the step 1 condition holds but the action 2 and step 6
        // conditions do not.
        assert flagged('hidden', -1) == ['assignee', 'customfield_10001', 'description', 'priority', 'reporter', 'versions']
        // Action 2 adds summary and environment and drops description.
        assert flagged('hidden', 2) == ['assignee', 'customfield_10001', 'environment', 'priority', 'reporter', 'summary', 'versions']
        def context = ComponentManager.getInstance().getJiraAuthenticationContext()
        context.user = ComponentManager.getComponentInstanceOfType(UserManager).getUser('sampleuser')
        // Once sampleuser is the current user, the custom-field-user condition on
        // customfield_10000 is expected to hold.
        assert 'fixVersions' in flagged('hidden', -1)
        context.user = null
        // With no current user, only the step condition and the except-user condition still hold.
        assert flagged('hidden', -1) == ['customfield_10001', 'description']
        ComponentManager.getInstance().getWorkflowManager().getWorkflow('classic').descriptor.getStep(1).metaAttributes['jira.status.id'] = '3'
        // Once step 1 of the classic workflow carries status id 3, description is expected to be
        // flagged for action 0 even without an issue.
        assert 'description' in flagged('hidden', 0, null)
    }

    @Test
    void requirednessFromFieldLayoutAndWorkflowValidator() {
        bh.setConfig(1, '<config validate-jira-requiredness="true"><field id="duedate" required="true" readonly="true"/></config>')
        // Required flags for action 4 are expected to come from the field layout, alongside the
        // config's own duedate.
        assert flagged('required', 4) == ['customfield_10011', 'duedate', 'issuetype', 'reporter', 'summary']
        assert flagged('readonly', 4) == ['duedate']
        bh.setConfig(1, '<config use-validator-plugin="true"/>')
        // With the validator plug-in option, required flags are expected only where a workflow
        // validator of that action asks for them, so none appear for actions 4 and -1.
        assert flagged('required', 2) == ['customfield_10008', 'fixVersions']
        assert flagged('required', 4) == []
        assert flagged('required', -1) == []
    }
}
