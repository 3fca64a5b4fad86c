/* Stand-in for the host's application properties (the host program is not rebuilt), kept in propertyset's memory property set. */
package com.atlassian.jira.config.properties

import com.opensymphony.module.propertyset.PropertySet
import com.opensymphony.module.propertyset.memory.MemoryPropertySet

class PropertiesManager {
    PropertySet propertySet = new MemoryPropertySet()

    PropertiesManager(Node data) {
        propertySet.init([:], [:])
        data.property.each { propertySet.setText(it.@key, it.text()) }
    }
}
