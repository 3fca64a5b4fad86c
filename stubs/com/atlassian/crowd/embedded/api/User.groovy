/* Stand-in for the issue tracker's user (the host program is not rebuilt), read from the host data file. */
package com.atlassian.crowd.embedded.api

class User {
    String name
    String displayName
    Set<String> groups
    boolean admin

    boolean inGroup(String group) { group in groups }

    boolean equals(Object other) { other instanceof User && other.name == name }

    int hashCode() { name.hashCode() }

    String toString() { name }
}
