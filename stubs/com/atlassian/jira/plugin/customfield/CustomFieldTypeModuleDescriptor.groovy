/* Stand-in for the host's custom field type plug-in module (the host program is not rebuilt). */
package com.atlassian.jira.plugin.customfield

class CustomFieldTypeModuleDescriptor {
    String completeKey
    def module
    /** Velocity template locations by name, e.g. view and edit */
    Map<String, String> templates = [:]
}
