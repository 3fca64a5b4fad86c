/*
 * Stand-in for the host's permission types (the host program is not rebuilt). A type with options
 * needs a parameter of its own name that is one of them.
 */
package com.atlassian.jira.scheme

import com.atlassian.jira.bc.JiraServiceContext

class SchemeType {
    String type
    String displayName
    /** allowed parameter values mapped to their labels, or null when the type takes none */
    Map<String, String> options

    SchemeType(String type, String displayName, Map<String, String> options) {
        this.type = type
        this.displayName = displayName
        this.options = options
    }

    void doValidation(String key, Map parameters, JiraServiceContext context) {
        if (options != null && !options.containsKey(parameters[key])) {
            context.getErrorCollection().addError(key, "Please select a valid ${displayName}.")
        }
    }
}

class SchemeTypeManager {
    Map<String, SchemeType> types = [:]

    SchemeTypeManager(List<SchemeType> types) { types.each { this.types[it.type] = it } }

    SchemeType getSchemeType(String type) { types[type] }
}
