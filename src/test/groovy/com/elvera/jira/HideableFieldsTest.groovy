/*
 * Checks the hideable custom field types on issue DTT-1753, whose id is 10000: how Start.browse
 * renders and saves them, what the persister stores, what the index holds and how
 * ThreadLocalHiddenValue is left. Visibility follows the behaviour config, the current user and
 * the action parameter.
 */
package com.elvera.jira

import com.atlassian.jira.ComponentManager
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister
import com.atlassian.jira.user.util.UserManager
import com.elvera.jira.behaviours.customfields.ThreadLocalHiddenValue
import org.junit.Test

class HideableFieldsTest extends StartedHost {

    String browse(Map params = [:], boolean post = false) {
        // Each value is wrapped in a one-element array, the shape Start.parse produces.
        start.browse('DTT-1753', params.collectEntries { k, v -> [k, [v] as String[]] }, post)
    }

    List stored(String fieldId) {
        def field = ComponentManager.getInstance().getCustomFieldManager().getCustomFieldObject(fieldId)
        // Reads the values stored for issue 10000 straight from the persister, bypassing the field
        // types.
        ComponentManager.getComponentInstanceOfType(CustomFieldValuePersister).getValues(field, 10000L, null)
    }

    @Test
    void browseShowsVisibleValuesAndHidesTheHiddenOne() {
        String issue = browse()
        // The hidden value is rendered as an empty span, and the stored text appears nowhere in
        // the page.
        assert issue.contains('<dt>Secret</dt><dd><span class="hidden-value"></span></dd>')
        assert issue.contains('<dt>Notes</dt><dd>Some notes</dd>')
        assert !issue.contains('top secret')
    }

    @Test
    void serverValidatorDecidesVisibility() {
        ComponentManager.getInstance().getJiraAuthenticationContext().user = ComponentManager.getComponentInstanceOfType(UserManager).getUser('sampleuser')
        // With sampleuser as the current user, the Notes value is expected to be hidden as well.
        assert !browse().contains('Some notes')
    }

    @Test
    void actionParameterReachesTheTypeAndMissingActionIsMinusOne() {
        bh.setConfig(1, '<config><field id="customfield_10010" hidden="true"><when action="-1"/></field></config>')
        assert !browse().contains('top secret')
        // A when condition on action -1 holds when no action is given, so passing action 2 shows
        // the value.
        assert browse(action: '2').contains('<dt>Secret</dt><dd>top secret</dd>')
    }

    @Test
    void editStoresVisibleValuesAndDropsHiddenOnes() {
        assert browse([customfield_10010: 'leak', customfield_10011: 'New notes', action: '2'], true) == 'redirect:/browse/DTT-1753?action=2'
        // The posted value of the hidden field is dropped and the stored one is kept, while the
        // visible field takes its new value.
        assert stored('customfield_10010') == ['top secret']
        assert stored('customfield_10011') == ['New notes']
        ComponentManager.getComponentInstanceOfType(CustomFieldValuePersister).values.clear()
        bh.setConfig(1, '<config/>')
        // The values were cleared, so the persister returns null and browse takes the create path.
        browse([customfield_10010: 'created'], true)
        assert stored('customfield_10010') == ['created']
        assert browse().contains('<dt>Secret</dt><dd>created</dd>')
    }

    @Test
    void indexerReadsRealValueOthersReadHiddenValue() {
        def host = ComponentManager.getInstance()
        def issue = host.getIssueManager().getIssueObject('DTT-1753')
        def secret = host.getCustomFieldManager().getCustomFieldObject('customfield_10010')
        // The index is expected to hold the real stored value, even though other readers see the
        // field as hidden.
        assert host.getIssueManager().index[10000L]['customfield_10010'] == 'top secret'
        assert ThreadLocalHiddenValue.get() == false
        assert secret.getCustomFieldType().getValueFromIssue(secret, issue) == null
        // Reading through the type returns null and sets the per-thread flag to true.
        assert ThreadLocalHiddenValue.get() == true
        browse()
        // Browsing is expected to leave the flag unset again.
        assert ThreadLocalHiddenValue.get() == null
    }

    @Test
    void changelogIsEmptyAndTextIsShortWhileTextAreaIsUnlimited() {
        bh.setConfig(1, '<config/>')
        def host = ComponentManager.getInstance()
        def issue = host.getIssueManager().getIssueObject('DTT-1753')
        def (secret, notes) = ['customfield_10010', 'customfield_10011'].collect { host.getCustomFieldManager().getCustomFieldObject(it) }
        assert secret.getCustomFieldType().getChangelogString(secret, 'x') == '' && notes.getCustomFieldType().getChangelogValue(notes, 'x') == ''
        String longText = 'x' * 300
        notes.getCustomFieldType().updateValue(notes, issue, longText)
        assert stored('customfield_10011') == [longText]
        try {
            // The text field refuses 300 characters with IllegalArgumentException, and the stored
            // value stays as it was, whereas the text area took them.
            secret.getCustomFieldType().updateValue(secret, issue, longText)
            assert false
        } catch (IllegalArgumentException expected) {
            assert stored('customfield_10010') == ['top secret']
        }
    }
}
