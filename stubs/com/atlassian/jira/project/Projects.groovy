/* Stand-in for the host's projects (the host program is not rebuilt), read from the data file's project elements with their components and versions. */
package com.atlassian.jira.project

import org.ofbiz.core.entity.GenericValue

class Project {
    Node node

    Long getId() { node.@id as Long }

    String getKey() { node.@key }

    String getName() { node.@name }

    String getLead() { node.@lead }

    GenericValue getGenericValue() { new GenericValue(node.attributes()) }
}

class ProjectManager {
    Node data

    ProjectManager(Node data) { this.data = data }

    Project getProjectObj(Long id) { wrap(data.project.find { it.@id == id as String }) }

    Project getProjectObjByKey(String key) { wrap(data.project.find { it.@key == key }) }

    GenericValue getProject(Long id) { getProjectObj(id)?.getGenericValue() }

    List<GenericValue> getProjects() { data.project.collect { new GenericValue(it.attributes()) } }

    /** A component or version row with the id of its project. */
    GenericValue getComponent(Long id) { row(data.project.component, id) }

    GenericValue getVersion(Long id) { row(data.project.version, id) }

    private static GenericValue row(List<Node> nodes, Long id) {
        Node n = nodes.find { it.@id == id as String }
        n ? new GenericValue(n.attributes() + [project: n.parent().@id]) : null
    }

    private static Project wrap(Node node) { node ? new Project(node: node) : null }
}
