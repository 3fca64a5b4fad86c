/* Stand-in for the host's workflows (the host program is not rebuilt): osworkflow descriptors loaded from the data file's jira-workflow elements. */
package com.atlassian.jira.workflow

import com.atlassian.jira.issue.Issue
import com.opensymphony.workflow.loader.StepDescriptor
import com.opensymphony.workflow.loader.WorkflowDescriptor
import com.opensymphony.workflow.loader.WorkflowLoader
import groovy.xml.XmlUtil
import org.ofbiz.core.entity.GenericValue

class JiraWorkflow {
    String name
    WorkflowDescriptor descriptor

    StepDescriptor getLinkedStep(GenericValue status) {
        descriptor.getSteps().find { StepDescriptor step -> step.getMetaAttributes().get('jira.status.id') == status.id }
    }
}

class WorkflowManager {
    Node data
    Map<String, JiraWorkflow> byName = [:]

    WorkflowManager(Node data) {
        this.data = data
        data.'jira-workflow'.each { Node w ->
            String xml = WorkflowDescriptor.XML_HEADER + WorkflowDescriptor.DOCTYPE_DECL + XmlUtil.serialize(w.workflow[0]).replaceFirst(/^<\?xml[^>]*>/, '')
            byName[w.@name] = new JiraWorkflow(name: w.@name, descriptor: WorkflowLoader.load(new ByteArrayInputStream(xml.getBytes('UTF-8'))))
        }
    }

    JiraWorkflow getWorkflow(String name) { byName[name] }

    /** The workflow the project names, for every issue type. */
    JiraWorkflow getWorkflow(Long projectId, String issueTypeId) { byName[data.project.find { it.@id == projectId as String }?.@workflow] }

    JiraWorkflow getWorkflow(Issue issue) { getWorkflow(issue.getProjectObject().getId(), issue.getIssueTypeObject()?.getId()) }

    Collection<JiraWorkflow> getWorkflows() { byName.values() }
}
