/* Stand-in for the host's generic config store (the host program is not rebuilt); nothing here reads it. */
package com.atlassian.jira.issue.customfields.manager

class GenericConfigManager {
}
