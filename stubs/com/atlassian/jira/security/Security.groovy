/* Stand-in for the host's current user and text lookup (the host program is not rebuilt). */
package com.atlassian.jira.security

import com.atlassian.crowd.embedded.api.User
import com.atlassian.jira.util.I18nHelper

class JiraAuthenticationContext {
    User user
    /** resource bundle names that plug-ins add */
    List<String> i18nBundles = []

    JiraAuthenticationContext(User user) { this.user = user }

    I18nHelper getI18nBean() { new I18nHelper(i18nBundles.collect { ResourceBundle.getBundle(it) }) }
}

class PermissionManager {
}
