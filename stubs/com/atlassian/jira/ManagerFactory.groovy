/* Stand-in for the host's static manager lookup (the host program is not rebuilt). */
package com.atlassian.jira

import com.atlassian.jira.scheme.SchemeTypeManager

class ManagerFactory {
    static SchemeTypeManager getPermissionTypeManager() { ComponentManager.getComponentInstanceOfType(SchemeTypeManager) }
}
