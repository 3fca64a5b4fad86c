/*
 * Wraps one XML node that configures a field within a behaviour, reading its id, required,
 * readonly and hidden flags, validator settings and when/except conditions. Name and hideability
 * come from Jira's field managers, looked up by the node's id. Validator accessors give attribute
 * values only when validator is "server", else an empty string.
 */
package com.elvera.jira.groovy

import com.atlassian.jira.ComponentManager
import com.atlassian.jira.issue.CustomFieldManager
import com.atlassian.jira.issue.fields.CustomField
import com.atlassian.jira.issue.fields.FieldManager
import com.elvera.jira.behaviours.customfields.AbstractHideableCFType
import org.apache.log4j.Category

public class Field {
    Category log = Category.getInstance(Field)
    Node node
    Behaviour behaviour
    ComponentManager componentManager = ComponentManager.getInstance()

    Field(Node node, Behaviour behaviour) {
        this.node = node
        this.behaviour = behaviour
    }

    String getId() {
        return node.'@id'
    }

    String getName() {
        String customFieldId = node.'@id'
        FieldManager fieldManager = componentManager.getFieldManager()
        // A missing field yields a placeholder such as "DELETED_FIELD - customfield_10000" instead
        // of null.
        fieldManager.getField(customFieldId)?.getName() ?: "DELETED_FIELD - $customFieldId"
    }

    boolean isHideable() {
        boolean isHideable = false

        String customFieldId = node.'@id'

        CustomFieldManager customFieldManager = componentManager.getCustomFieldManager()
        CustomField customField = customFieldManager.getCustomFieldObject(customFieldId)

        // No custom field matches the id, for example a system field, so this stays false.
        if (customField)
            isHideable = customField.getCustomFieldType()?.getDescriptor()?.getModule() instanceof AbstractHideableCFType

        return isHideable
    }

    boolean isRequired() {
        // Only the exact string 'true' counts; 'TRUE' or a missing attribute gives false.
        return node.attribute('required') && node.attribute('required') == 'true'
    }

    boolean isReadonly() {
        return node.attribute('readonly') && node.attribute('readonly') == 'true'
    }

    boolean isHidden() {
        return node.attribute('hidden') && node.attribute('hidden') == 'true'
    }

    boolean isValidateAtServer() {
        return node.'@validator' == 'server'
    }

    String getValidationMethod() {
        if (isValidateAtServer())
            return node.'@validator-method'

        return ''
    }

    String getValidationClass() {
        if (isValidateAtServer())
            return node.'@validator-class'

        return ''
    }

    String getValidationScript() {
        if (isValidateAtServer())
            return node.'@validator-script'

        return ''
    }

    List getConditions() {
        // Conditions are rebuilt on every call, each sharing this field's behaviour.
        return node.findAll { Node n -> n.name() == 'when' || n.name() == 'except' }.collect { Node n -> new Condition(n, behaviour) }
    }

    boolean hasConditions() {
        // Groovy truth turns a non-empty list into true.
        return getConditions()
    }
}
