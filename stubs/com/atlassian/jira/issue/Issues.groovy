/*
 * Stand-in for the host's issues (the host program is not rebuilt). Issues are rows read from the
 * data file's issue elements; an issue object works on a copy of its row until store() saves it.
 */
package com.atlassian.jira.issue

import com.atlassian.crowd.embedded.api.User
import com.atlassian.jira.ComponentManager
import com.atlassian.jira.issue.fields.CustomField
import com.atlassian.jira.issue.index.indexers.impl.DefaultCustomFieldIndexer
import com.atlassian.jira.issue.issuetype.IssueType
import com.atlassian.jira.issue.issuetype.Status
import com.atlassian.jira.project.Project
import org.ofbiz.core.entity.GenericValue

/**
 * Issue is an interface in JIRA; this stub makes it a class whose getters read a GenericValue row.
 */
class Issue {
    GenericValue genericValue

    protected static ComponentManager getCm() { ComponentManager.getInstance() }

    Long getId() { genericValue.id as Long }

    String getKey() { genericValue.key }

    String getSummary() { genericValue.summary }

    Project getProjectObject() { cm.getProjectManager().getProjectObj(genericValue.project as Long) }

    GenericValue getIssueType() { getIssueTypeObject()?.getGenericValue() }

    IssueType getIssueTypeObject() { genericValue.type ? cm.getConstantsManager().getIssueTypeObject(genericValue.type) : null }

    Status getStatusObject() { genericValue.status ? new Status(genericValue: cm.getConstantsManager().getStatus(genericValue.status)) : null }

    User getReporter() { cm.getUserUtil().getUser(genericValue.reporter) }

    User getAssignee() { cm.getUserUtil().getUser(genericValue.assignee) }

    List<GenericValue> getComponents() { genericValue.components.collect { cm.getProjectManager().getComponent(it as Long) } }

    /** A user picker's value is the user it names; other values are text. */
    Object getCustomFieldValue(CustomField field) {
        def value = field.getCustomFieldType().getValueFromIssue(field, this)
        field.typeKey.endsWith(':userpicker') ? cm.getUserUtil().getUser(value) : value
    }
}

class MutableIssue extends Issue {
    void setSummary(String summary) { genericValue.summary = summary }

    void setComponents(Collection<GenericValue> components) { genericValue.components = components*.id }

    void setProject(GenericValue project) { genericValue.project = project.id }

    void setIssueType(GenericValue issueType) { genericValue.type = issueType.id }
}

class IssueFactory {
    MutableIssue getIssue() { new MutableIssue(genericValue: new GenericValue(components: [])) }
}

class IssueManager {
    Map<Long, GenericValue> rows = [:]
    /** custom field values per issue id, as the indexer read them */
    Map<Long, Map<String, Object>> index = [:]

    IssueManager(Node data) {
        data.issue.each { Node n ->
            rows[n.@id as Long] = new GenericValue(n.attributes() + [components: (n.@components ?: '').tokenize(',')])
        }
    }

    MutableIssue getIssueObject(Long id) {
        GenericValue row = rows[id]
        row ? new MutableIssue(genericValue: new GenericValue(row + [components: new ArrayList(row.components)])) : null
    }

    MutableIssue getIssueObject(String key) { getIssueObject(rows.values().find { it.key == key }?.id as Long) }

    void store(Issue issue) {
        if (!rows.containsKey(issue.getId())) throw new IllegalArgumentException("No issue with id ${issue.getId()}")
        rows[issue.getId()] = new GenericValue(issue.getGenericValue())
        reindex(issue)
    }

    void reindex(Issue issue) { index[issue.getId()] = new DefaultCustomFieldIndexer().index(issue) }

    void reindexAll() { rows.keySet().each { reindex(getIssueObject(it)) } }
}

class CustomFieldManager {
    Map<String, CustomField> fields = [:]
    /** custom field types by complete key, as plug-ins register them */
    Map<String, Object> types = [:]

    CustomFieldManager(Node data) {
        data.customfield.each { Node n ->
            fields['customfield_' + n.@id] = new CustomField(id: 'customfield_' + n.@id, name: n.@name, typeKey: n.@type, required: n.@required == 'true')
        }
    }

    CustomField getCustomFieldObject(String id) { fields[id] }

    /**
     * Ignores the project and issue type and returns every field, whereas JIRA returns only the
     * fields whose context covers them.
     */
    List<CustomField> getCustomFieldObjects(Long projectId, String issueTypeId) { fields.values() as List }

    /**
     * Likewise ignores the issue and returns every field.
     */
    List<CustomField> getCustomFieldObjects(Issue issue) { fields.values() as List }

    List<CustomField> getCustomFieldObjectsByName(String name) { fields.values().findAll { it.name == name } }
}

/**
 * Holds only these twelve constants, whereas JIRA's IssueFieldConstants also defines others, such
 * as issue type and status.
 */
class IssueFieldConstants {
    static final String ASSIGNEE = 'assignee'
    static final String SUMMARY = 'summary'
    static final String PRIORITY = 'priority'
    static final String COMPONENTS = 'components'
    static final String DESCRIPTION = 'description'
    static final String REPORTER = 'reporter'
    static final String DUE_DATE = 'duedate'
    static final String AFFECTED_VERSIONS = 'versions'
    static final String FIX_FOR_VERSIONS = 'fixVersions'
    static final String ENVIRONMENT = 'environment'
    static final String TIMETRACKING = 'timetracking'
    static final String ISSUE_LINKS = 'issuelinks'
}
