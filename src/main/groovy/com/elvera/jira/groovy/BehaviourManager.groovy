/*
 * Declares the operations for managing behaviours: reading and saving the project and issue type
 * mapping document, creating, fetching and deleting numbered configs, and resolving a Behaviour
 * from a project and issue type, from an issue, or from an id. It also covers project and issue
 * type name lookups, access to a GroovyClassLoader, and running a validator from XML text. Only
 * the contract is given here, so the behaviour of each call depends on the implementing class.
 */
package com.elvera.jira.groovy

import com.atlassian.jira.issue.Issue

public interface BehaviourManager {
    Node getMappings()

    String getMappingsAsXML(Node projectMappings)

    boolean setMappings(Node requestMappings)

    Map getAllConfigs()

    Behaviour getBehaviourById(int configId)

    Behaviour getBehaviour(Long projectId, Long issueTypeId, int actionId, Long issueId)

    public Behaviour getBehaviour(Issue issue, int actionId)

    Node getConfigById(int configId)

    void setConfig(int id, String xml)

    void setConfig(int id, Node config)

    int getConfigFor(Long projectId, Long issueTypeId)

    boolean deleteConfig(int configId)

    boolean deleteMapping(String projectId, String issueTypeId, Integer configId)

    Node deleteMapping(String projectId, String issueTypeId, Node mappings, Integer configId)

    boolean createConfig(String name, String description)

    Map getAllMappings()

    String getProjectName(projectId)

    String getIssueTypeName(String issueTypeId)

    String getIssueTypeName(int issueTypeId)

    GroovyClassLoader getGroovyClassLoader()

    /**
     * Both runValidator overloads run the validators of the named field against the form and
     * return a Map. One takes the form as JSON text and the other as a map.
     */
    Map runValidator(String fieldName, String form)

    Map runValidator(String fieldName, Map form)
}
