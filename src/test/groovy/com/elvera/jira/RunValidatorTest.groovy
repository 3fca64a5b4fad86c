/*
 * Runs server validators through bh.runValidator and checks the map it returns, with one entry per
 * field holding only what was changed, plus the __I18N__ texts. Validators are written into config
 * 1 as XML attributes, naming a class and method of the Sample user class or an inline script. The
 * tests cover JSON and map forms, script caching, class lookup by name or path, errors inside one
 * validator, FormField setters and the sample behaviours.
 */
package com.elvera.jira

import com.elvera.jira.groovy.GroovyScriptLoader
import groovy.xml.XmlUtil
import org.junit.Test

class RunValidatorTest extends StartedHost {
    /**
     * An id for the example issue, merged into most forms.
     */
    static final Map ISSUE = [id: '10000']

    Map validate(String field, Map form, String... validators) {
        // Every validator becomes its own field element for the same field id, so several
        // validators can run on one field.
        bh.setConfig(1, '<config>' + validators.collect { "<field id=\"$field\" validator=\"server\" $it/>" }.join('') + '</config>')
        bh.runValidator(field, form)
    }

    static String sample(String method) {
        "validator-class=\"com.elvera.jira.groovy.user.Sample\" validator-method=\"$method\""
    }

    static String script(String text) {
        "validator-script=\"${XmlUtil.escapeXml(text).replace('\n', '&#10;')}\""
    }

    @Test
    void jsonAndMapFormsWithAndWithoutAnIssue() {
        String helpText = script('getFieldById(fieldChanged).setHelpText("$formContents.action $formContents.summary")')
        Map byIssue = validate('summary', ISSUE + [summary: 'a', action: '2'], helpText)
        assert byIssue.summary == [helpText: '2 a', fieldType: 'com.atlassian.jira.issue.fields.OrderableField', displayName: 'Summary']
        // The i18n texts come with every result, under their own key.
        assert byIssue.__I18N__['field.title.missing.value'] == 'This field is required.'
        // A JSON form has no action, so formContents.action is null and the help text starts with
        // "null".
        assert bh.runValidator('summary', '{"pid":"10001","issuetype":"1","summary":"b"}').summary.helpText == 'null b'
        // Project 10000 has no behaviour mapped, so only the i18n entry comes back.
        assert bh.runValidator('summary', [pid: '10000', issuetype: '1']).keySet() == ['__I18N__'] as Set
    }

    @Test
    void inlineScriptIsCachedAndAChangedScriptRecompiles() {
        assert validate('summary', ISSUE, script('getFieldById(fieldChanged).setHelpText("one")')).summary.helpText == 'one'
        int cached = GroovyScriptLoader.classCache.size()
        validate('summary', ISSUE, script('getFieldById(fieldChanged).setHelpText("one")'))
        // Running the same script text again adds no class to the cache.
        assert GroovyScriptLoader.classCache.size() == cached
        assert validate('summary', ISSUE, script('getFieldById(fieldChanged).setHelpText("two")')).summary.helpText == 'two'
    }

    @Test
    void classFoundByNameOrByScriptPath() {
        assert validate('customfield_10011', ISSUE + [customfield_10011: 'short'], sample('checkMinLength')).customfield_10011.errorMsg == 'Ten characters minimum please.'
        String path = 'validator-class="src/main/groovy/com/elvera/jira/groovy/user/Sample.groovy" validator-method="checkMinLength"'
        // A file path is accepted in place of a class name, and a passing check reports an empty
        // validity.
        assert validate('customfield_10011', ISSUE + [customfield_10011: 'long enough text'], path).customfield_10011.validity == ''
    }

    @Test
    void aThrowingValidatorIsLoggedAndTheOthersRun() {
        // The first validator throws and the second names a method that does not exist, yet the
        // third still runs and sets its help text.
        Map result = validate('summary', ISSUE, script('throw new IllegalStateException("boom")'), sample('nope'), script('getFieldById(fieldChanged).setHelpText("ran")'))
        assert result.summary.helpText == 'ran'
    }

    @Test
    void formFieldSettersReachTheResult() {
        Map result = validate('summary', ISSUE, script('''
            FormField f = getFieldById(fieldChanged)
            f.setFormValue('v'); f.setHelpText('help'); f.setRequired(true); f.setReadOnly(true); f.setHidden(false)
            f.setFieldOptions(['a': 'A']); f.setOverlay('note'); f.setError('bad')
            getFieldByName('UserFieldA').setValid(true)
            getFieldById('environment').clearError()
            getFieldById('timeoriginalestimate').setTitle('time')'''))
        // The result keys differ from the setter names: setFormValue is reported as setValue,
        // setReadOnly as readonly, and setError as errorMsg with validity invalid. Flags come back
        // as strings.
        assert result.summary.subMap(['setValue', 'helpText', 'required', 'readonly', 'hidden', 'fieldOptions', 'overlay', 'errorMsg', 'validity']) ==
                [setValue: 'v', helpText: 'help', required: 'true', readonly: 'true', hidden: 'false', fieldOptions: ['a': 'A'], overlay: 'note', errorMsg: 'bad', validity: 'invalid']
        assert result.customfield_10000.validity == 'valid'
        // clearError sets an empty title and clears the validity, so both keys come back empty.
        assert result.environment.subMap(['errorMsg', 'validity']) == [errorMsg: '', validity: '']
        // A title set on timeoriginalestimate is reported under timetracking.
        assert result.timetracking.errorMsg == 'time'
    }

    @Test
    void sampleBehaviours() {
        Closure run = { String field, Map form, String method -> validate(field, ISSUE + form, sample(method)) }
        // Component 10010 yields its lead, sampleuser; an empty component list yields an empty
        // value.
        assert run('components', [components: ['10010']], 'setFieldToComponentLead').customfield_10000.setValue == 'sampleuser'
        assert run('components', [components: []], 'setFieldToComponentLead').customfield_10000.setValue == ''
        assert run('resolution', [resolution: '1'], 'requireFixVersions').fixVersions.required == 'true'
        assert run('resolution', [resolution: '2'], 'requireFixVersions').fixVersions.required == 'false'
        Map writable = run('reporter', [reporter: 'admin'], 'setEverythingWritable')
        // Fields not touched by the script, here assignee, have no entry in the result.
        assert writable.summary.readonly == 'false' && writable.customfield_10006.readonly == 'false' && !writable.assignee
        assert run('description', [description: 'sampleuser'], 'setAllOptional').duedate.required == 'false'
        assert run('priority', [priority: 'x'], 'setEverythingVisible').customfield_10005.hidden == 'true'
        assert run('assignee', [assignee: 'x'], 'setAllInError').summary.subMap(['errorMsg', 'validity']) == [errorMsg: 'This is a test error', validity: 'invalid']
        assert run('assignee', [assignee: 'admin'], 'setAllInError').summary.subMap(['errorMsg', 'validity']) == [errorMsg: '', validity: '']
        Map defaults = run('environment', [:], 'setDefaultValues')
        // Default values keep their form type: a list of component ids for components and plain
        // strings for the others.
        assert defaults.components.setValue == ['10000', '10010'] && defaults.customfield_10007.setValue == 'Lemons' && defaults.timetracking.setValue == '1w'
        assert run('customfield_10000', [customfield_10000: 'nobody'], 'checkValidJiraUser').customfield_10000.errorMsg == '"nobody" is not a valid JIRA user.'
        assert run('customfield_10000', [customfield_10000: 'sampleuser'], 'checkValidJiraUser').customfield_10000.subMap(['errorMsg', 'validity']) == [errorMsg: '', validity: 'valid']
        assert run('customfield_10007', [customfield_10007: '10000'], 'setSponsorWritable').customfield_10008.subMap(['readonly', 'setValue']) == [readonly: 'true', setValue: 'Big Sponsor']
        assert run('customfield_10007', [customfield_10007: '10010'], 'setSponsorWritable').customfield_10008.readonly == 'false'
        Map comment = run('comment', [:], 'setCommentLevel')
        // The comment level is set and locked, and the comment itself is made required.
        assert comment.commentLevel.subMap(['setValue', 'readonly']) == [setValue: 'role:10001', readonly: 'true'] && comment.comment.required == 'true'
        assert run('customfield_10009', [:], 'setGroupField').customfield_10009.setValue == 'GRP1'
    }
}
