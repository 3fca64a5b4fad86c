/*
 * Exercises the behaviour admin actions through page, checking either the page text or a
 * "redirect:" string, the two forms runAction answers with, and then reading the stored result
 * back through bh. The assertions assume the starting data holds one behaviour, id 1 named Secret
 * fields, mapped to project 10001 for issue type 0. The tests cover listing, adding, editing and
 * deleting behaviours, mappings, field settings, conditions and validators, then cache and logging
 * switches.
 */
package com.elvera.jira

import com.elvera.jira.groovy.Condition
import org.junit.Test

class AdminPagesTest extends StartedHost {

    @Test
    void listShowsConfigsAndMappingsWithNames() {
        String list = page('Behaviours')
        assert list.contains('<td>Secret fields</td>')
        assert list.contains('Demo Tracker / All issue types')
        // Only "<" of the listed mapping XML is expected as an entity; the closing "/>" stays
        // literal.
        assert list.contains('&lt;project pid="10001" configuration="1"/>')
    }

    @Test
    void addBehaviourOrShowTheMissingName() {
        // The new behaviour is expected to take id 2, after the existing id 1.
        assert page('Behaviours', [Add: 'Add', name: 'Second', behaviourDescription: 'More']).contains('<td>2</td><td>Second</td><td>More</td>')
        assert page('Behaviours', [Add: 'Add', name: '']).contains('You must specify a behaviour name.')
        // Only ids 1 and 2 remain, so the add refused for its empty name stored nothing.
        assert bh.getAllConfigs().keySet() == ['1', '2'] as Set
    }

    @Test
    void editNameDescriptionAndXmlRefusingBrokenXmlAndDoctype() {
        Map form = [id: '1', updateBehaviourName: 'Save', name: 'Renamed', description: 'Changed']
        assert page('EditBehaviour', form + [BehaviourXML: '<config><field id="summary" required="true"/></config>']) == 'redirect:Behaviours.jspa'
        assert bh.getBehaviourById(1).name == 'Renamed' && xml(1).contains('<field id="summary" required="true"/>')
        // Unclosed XML is refused with a parse message instead of being saved.
        assert page('EditBehaviour', form + [BehaviourXML: '<config>']).contains('Parsing XML failed')
        // A document type that declares an external entity is refused with its own message.
        assert page('EditBehaviour', form + [BehaviourXML: '<!DOCTYPE c [<!ENTITY e SYSTEM "file:///etc/hosts">]><config>&e;</config>']).contains('DOCTYPE is disallowed')
        assert page('EditBehaviour', [id: '1', updateBehaviourName: 'Save', BehaviourXML: '<config/>']).contains('You must specify a behaviour name.')
        // The save refused at the previous step left the earlier name in place.
        assert bh.getBehaviourById(1).name == 'Renamed'
    }

    @Test
    void deleteBehaviourWithItsMappings() {
        page('Behaviours', [Delete: 'true', id: '1'])
        assert bh.getAllConfigs().isEmpty()
        // Deleting behaviour 1 is expected to remove its mappings as well.
        assert bh.getAllMappings().isEmpty()
    }

    @Test
    void addAndDeleteMappings() {
        Map add = [Add: 'Add Mapping', behaviourId: '1']
        assert page('Behaviours', add).contains('Please select a project.')
        assert page('Behaviours', add + [projects: '10000', issuetypes: ['1', '3']]) == 'redirect:Behaviours.jspa'
        page('Behaviours', add + [projects: '10000', issuetypes: ['1', '3']])
        // The same project and issue types were posted twice but each pair appears once, after the
        // starting 10001 mapping and in the posted order.
        assert bh.getAllMappings()['1'] == [['10001': '0'], ['10000': '1'], ['10000': '3']]
        page('Behaviours', add + [projects: '10000', issuetypes: '0'])
        // After issue type 0 is mapped, issue type 5, which has no mapping of its own, is expected
        // to find behaviour 1.
        assert bh.getConfigsFor(10000L, 5L) == [1]
        page('Behaviours', [deleteMapping: 'true', id: '1', pid: '10000', issueType: '3'])
        // Removing the 10000/3 pair leaves the other pairs in their order.
        assert bh.getAllMappings()['1'] == [['10001': '0'], ['10000': '1'], ['10000': '0']]
        page('Behaviours', [deleteAllMappings: 'true'])
        assert bh.getAllMappings().isEmpty()
        page('Behaviours', add + [projects: '10001'])
        // A mapping posted with a project but no issue types is expected to apply to issue type 1
        // of that project.
        assert bh.getConfigsFor(10001L, 1L) == [1]
    }

    @Test
    void editorChangesFieldsAndSettings() {
        Map update = [id: '1', updateBehaviour: 'true']
        assert page('EditBehaviour', update + [addFieldId: 'timeoriginalestimate']) == 'redirect:EditBehaviour.jspa?id=1'
        page('EditBehaviour', update + [fieldId: 'timetracking', kount: '2', required: 'true', readonly: 'true', hidden: 'true'])
        // Flags are set on timetracking, the id that the field added as timeoriginalestimate is
        // stored under, as the final field list shows.
        assert xml(1).contains('<field id="timetracking" required="true" readonly="true" hidden="true"/>')
        page('EditBehaviour', update + [guideWorkflow: '-1', useJiraRequiredness: 'true', useValidatorPlugin: 'true'])
        // A guideWorkflow of -1 removes the attribute instead of storing the value.
        assert !xml(1).contains('guideWorkflow') && bh.getBehaviourById(1).useJiraRequiredness && bh.getBehaviourById(1).useValidatorPlugin
        page('EditBehaviour', update + [guideWorkflow: 'classic'])
        assert bh.getBehaviourById(1).guideWorkflow == 'classic'
        page('EditBehaviour', update + [fieldId: 'customfield_10011', kount: '1', deleteValidator: 'true'])
        assert !xml(1).contains('validator=')
        page('EditBehaviour', update + [fieldId: 'customfield_10010', kount: '0', delete: 'true'])
        // Deleting customfield_10010 leaves the two remaining fields in their stored order.
        assert bh.getBehaviourById(1).fields*.id == ['customfield_10011', 'timetracking']
        String editor = page('EditBehaviour', [id: '1'])
        assert editor.contains('Time Tracking (timetracking)') && editor.contains('<option value="classic" selected>')
    }

    @Test
    void addEachConditionAsWhenOrExceptThenDeleteOne() {
        Map add = [id: '1', fieldId: 'customfield_10010', kount: '0', updateBehaviour: 'true', addCondition: 'true']
        // Ten condition types are added in turn; an even index posts "when" and an odd one
        // "except", because i % 2 is false only for 0.
        [[type: 'reporter'], [type: 'group', group: 'jira-users'], [type: 'user', user: 'sampleuser'], [type: 'lead'],
         [type: 'assignee'], [type: 'userCF', userCF: 'customfield_10000'], [type: 'projectrole', projectrole: '10001'],
         [type: 'groupCF', groupCF: 'customfield_10009'], [type: 'workflowAction', workflowAction: '2'],
         [type: 'workflowStep', workflowStep: '3']].eachWithIndex { Map condition, int i ->
            assert page('AddCondition', add + condition + [conditionType: i % 2 ? 'except' : 'when']) == 'redirect:EditBehaviour.jspa?id=1'
        }
        def conditions = bh.getBehaviourById(1).fields[0].conditions
        // Multiplying a list by 5 repeats it, so the expected flags alternate true and false ten
        // times.
        assert conditions*.whenCondition == [true, false] * 5
        assert conditions*.conditionAsString == ['Current user is Reporter', 'Current user in Group: jira-users', 'User is sampleuser',
                'Current user is Project lead', 'Current user is Current assignee', 'Current user is value of field: customfield_10000',
                'Project role (Developers)', 'Current user is member of group from field: customfield_10009',
                'For action: <b>Close Issue (2)</b>', 'For step: <b>In Progress (3)</b>']
        // A role id that is not found still yields a description instead of an error.
        assert new Condition(new Node(null, 'when', [role: '99999']), null).conditionAsString == 'Project role (Role not found)'
        page('EditBehaviour', [id: '1', updateBehaviour: 'true', fieldId: 'customfield_10010', kount: '0', deleteCondition: '0'])
        // Deleting condition 0 leaves 9 of the ten.
        assert bh.getBehaviourById(1).fields[0].conditions.size() == 9
    }

    @Test
    void conditionFormListsChoicesAndRefusesWhatIsMissing() {
        Map add = [id: '1', fieldId: 'customfield_10010', kount: '0', updateBehaviour: 'true', addCondition: 'true', conditionType: 'when']
        String form = page('AddCondition', [id: '1', fieldId: 'customfield_10010', kount: '0'])
        ['<option>jira-users</option>', '>Developers</option>', '>Sample User</option>', '>Close Issue</option>', '>In Progress</option>'].each { assert form.contains(it) }
        // Each missing choice is refused with a message naming what is missing, and an unknown
        // user name is refused as invalid.
        assert page('AddCondition', add).contains('You must select a type for this condition.')
        assert page('AddCondition', add + [type: 'workflowStep']).contains('You must select a workflowStep.')
        assert page('AddCondition', add + [type: 'workflowAction']).contains('You must select a workflowAction.')
        assert page('AddCondition', add + [type: 'group']).contains('You must select a group.')
        assert page('AddCondition', add + [type: 'user', user: 'nobody']).contains('Please select a valid Single User.')
        // Cancel redirects to the given cancelUrl even though the group is missing, and the next
        // assertion shows that no condition was stored.
        assert page('AddCondition', add + [type: 'group', Cancel: 'Cancel', cancelUrl: 'EditBehaviour.jspa?id=1']) == 'redirect:EditBehaviour.jspa?id=1'
        assert bh.getBehaviourById(1).fields[0].conditions.isEmpty()
    }

    @Test
    void validatorEditorChecksAndSaves() {
        Map form = [id: '1', fieldId: 'customfield_10010', kount: '0', updateValidator: 'true', updateBehaviour: 'true']
        String sample = 'com.elvera.jira.groovy.user.Sample'
        // A validator needs either a script or a class with a method, never both and never
        // neither.
        assert page('EditValidator', form).contains('Must enter a script or a class and method')
        assert page('EditValidator', form + [clazz: sample, script: 'x']).contains('Must enter a script or a class and method')
        assert page('EditValidator', form + [clazz: sample]).contains('Please select a method.')
        assert page('EditValidator', form + [clazz: 'no.Such', methodName: 'm']).contains('Class or file does not exist')
        assert page('EditValidator', form + [script: 'def x =']).contains('Compilation failure')
        assert page('EditValidator', form + [clazz: 'java.lang.Object', methodName: 'toString']).contains('Class must extend')
        assert page('EditValidator', form + [clazz: sample, methodName: 'nope']).contains('Could not find method')
        // The refused saves above left the field without server validation.
        assert !bh.getBehaviourById(1).fields[0].validateAtServer
        assert page('EditValidator', form + [clazz: sample, methodName: 'checkMinLength']) == 'redirect:EditBehaviour.jspa?id=1'
        // Reopening the validator editor shows the saved class name in its form.
        assert page('EditValidator', [editValidator: 'true', id: '1', fieldId: 'customfield_10010', kount: '0']).contains("value=\"$sample\"")
        page('EditValidator', form + [script: 'getFieldById(fieldChanged).setHidden(true)'])
        // A saved script replaces the earlier class and method.
        assert bh.getBehaviourById(1).fields[0].validationScript == 'getFieldById(fieldChanged).setHidden(true)'
    }

    @Test
    void clearCacheAndSwitchLogging() {
        bh.groovyClassLoader.parseClass('class Cached {}')
        page('Behaviours', [clearCache: 'true'])
        // The class parsed just before is gone from loadedClasses once the cache is cleared.
        assert bh.groovyClassLoader.loadedClasses.length == 0
        assert page('Behaviours', [enableLogging: 'true']) == 'redirect:Behaviours.jspa'
        assert page('Behaviours').contains('Logging is on')
        page('Behaviours', [enableLogging: 'false'])
        // The expected "off" text has two spaces, as the page is written.
        assert page('Behaviours').contains('Logging is  off')
    }
}
