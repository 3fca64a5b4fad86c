/*
 * Declares persistence for the mapping document and numbered configs as XML Nodes, plus raw
 * mapping text.
 */
package com.elvera.jira.groovy

public interface BehaviourStorage {
    public boolean setMappings(Node requestMappings)
    public Node getMappings()
    public Map getAllConfigs()
    public Node getConfigById(int configId)
    public void setConfig(int id, Node config)
    public boolean deleteConfig(int configId)
    String getProjectMappingsAsText()
}
