/* Stand-in for the host's string converter (the host program is not rebuilt); text values need no conversion. */
package com.atlassian.jira.issue.customfields.converters

class StringConverter {
}
