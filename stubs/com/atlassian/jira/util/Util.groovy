/* Stand-in for the host's text lookup and error collection (the host program is not rebuilt). */
package com.atlassian.jira.util

class I18nHelper {
    List<ResourceBundle> bundles

    I18nHelper(List<ResourceBundle> bundles) { this.bundles = bundles }

    /** The text for the key from the first bundle that has it, else the key itself. */
    String getText(String key) {
        bundles.find { it.containsKey(key) }?.getString(key) ?: key
    }
}

class SimpleErrorCollection {
    Map<String, String> errors = [:]
    List<String> errorMessages = []

    void addError(String field, String message) { errors[field] = message }

    void addErrorMessage(String message) { errorMessages << message }

    boolean hasAnyErrors() { errors || errorMessages }
}
