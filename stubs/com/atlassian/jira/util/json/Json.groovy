/* Stand-in for the host's JSON classes (the host program is not rebuilt), handing parsing on to groovy-json. */
package com.atlassian.jira.util.json

import groovy.json.JsonSlurper

class JSONObject {
    Map map

    JSONObject(String text) { this((Map) new JsonSlurper().parseText(text)) }

    JSONObject(Map map) { this.map = map }

    Iterator keys() { map.keySet().iterator() }

    Object get(String key) { wrap(map[key]) }

    int length() { map.size() }

    static Object wrap(Object value) {
        value instanceof Map ? new JSONObject(value) : value instanceof List ? new JSONArray(value) : value
    }
}

class JSONArray {
    List list

    JSONArray(List list) { this.list = list }

    Object get(int index) { JSONObject.wrap(list[index]) }

    int length() { list.size() }
}
