/*
 * Stores behaviour data as XML text in Jira's application property set. The mapping document is
 * kept under "BehaviourMap" and each config under "Behaviour_<id>". Writes serialise a Node with
 * XmlNodePrinter, and reads parse the text back with XmlParser. When a key holds no text, reads
 * fall back to a default document. getAllConfigs rebuilds every stored config by scanning property
 * key names.
 */
package com.elvera.jira.groovy

import com.atlassian.jira.ComponentManager
import com.atlassian.jira.config.properties.PropertiesManager

import org.apache.log4j.Category

class BehaviourStoragePropertiesImpl implements BehaviourStorage {

    PropertiesManager pm
    Category log

    BehaviourStoragePropertiesImpl()
    {
        this.log = Category.getInstance(BehaviourStoragePropertiesImpl.class)
        // The PropertiesManager is fetched once here, and every other method depends on it.
        pm = ComponentManager.getComponentInstanceOfType(PropertiesManager.class)
    }

    public boolean setMappings(Node newMap)
    {
        StringWriter writer = new StringWriter()
        XmlNodePrinter xmlNodePrinter = new XmlNodePrinter(new PrintWriter(writer))
        xmlNodePrinter.print(newMap)
        writer.close()

        // This replaces the whole stored mapping document, and the method returns true.
        pm.getPropertySet().setText("BehaviourMap", writer.toString())

        true
    }

    public Node getMappings()
    {
        // A missing or empty property yields an empty "<Behaviours/>" root, so callers always get
        // a parseable Node.
        def mappingsText = pm.getPropertySet().getText("BehaviourMap") ?: "<Behaviours/>"
        Node doc = new XmlParser().parseText(mappingsText)
        doc
    }

    public Map getAllConfigs() {
        Map map = [:]
        pm.getPropertySet().getProperties().get('keys').each {String key ->
            if(key =~ /Behaviour_(\d+)/) {
                def matcher = (key =~ /Behaviour_(\d+)/)
                Node node = new XmlParser().parseText(pm.getPropertySet().getText(key))
                Behaviour b = new Behaviour(node)
                // The map key is the id as a String, such as "12", not an int.
                map.put(matcher[0][1], b)
            }
        }
        map
    }

    public Node getConfigById(int configId) {
        String txtProp = pm.getPropertySet().getText("Behaviour_${configId}")
        // For a missing or empty config, the method logs an error and returns a default config
        // with both flags false instead of failing.
        if(!txtProp){
            log.error("Behaviour ${configId} seems to have been deleted... please remove mappings")
            txtProp = "<config use-validator-plugin=\"false\" validate-jira-requiredness=\"false\"/>"
        }
        new XmlParser().parseText(txtProp)
    }

    public void setConfig(int id, Node node) {
        StringWriter writer = new StringWriter()
        XmlNodePrinter xmlNodePrinter = new XmlNodePrinter(new PrintWriter(writer))
        xmlNodePrinter.print(node)
        writer.close()

        pm.getPropertySet().setText("Behaviour_${id}", writer.toString())
    }

    public boolean deleteConfig(int configId) {
        String prop = "Behaviour_${configId}"
        // Only a key with non-empty text is removed. Otherwise the method returns false.
        if(pm.getPropertySet().getText(prop)) {
            pm.getPropertySet().remove(prop)
            return true
        }
        return false
    }

    String getProjectMappingsAsText() {
        // This uses the same fallback as getMappings but returns the text unparsed.
        pm.getPropertySet().getText("BehaviourMap") ?: "<Behaviours/>"
    }
}
