/* Stand-in for the host's project components (the host program is not rebuilt). */
package com.atlassian.jira.bc.project.component

import com.atlassian.jira.ComponentManager
import org.ofbiz.core.entity.GenericValue

/**
 * An interface in JIRA; here a class over a component row.
 */
class ProjectComponent {
    GenericValue genericValue

    Long getId() { genericValue.id as Long }

    String getName() { genericValue.name }

    String getLead() { genericValue.lead }
}

class ProjectComponentManager {
    Node data

    ProjectComponentManager(Node data) { this.data = data }

    ProjectComponent findByComponentName(Long projectId, String name) {
        Node n = data.project.find { it.@id == projectId as String }?.component?.find { it.@name == name }
        n ? new ProjectComponent(genericValue: ComponentManager.getInstance().getProjectManager().getComponent(n.@id as Long)) : null
    }
}
