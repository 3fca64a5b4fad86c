/* Stand-in for the host's map helper (the host program is not rebuilt). */
package com.atlassian.core.util.map

class EasyMap {
    /** Builds a map from alternating keys and values. */
    static Map build(Object... keysAndValues) {
        Map map = [:]
        keysAndValues.toList().collate(2).each { map[it[0]] = it[1] }
        map
    }
}
