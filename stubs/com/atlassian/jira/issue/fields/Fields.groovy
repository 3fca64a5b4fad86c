/* Stand-in for the host's system and custom fields (the host program is not rebuilt), read from the data file's field and customfield elements. */
package com.atlassian.jira.issue.fields

import com.atlassian.jira.ComponentManager
import com.atlassian.jira.issue.CustomFieldManager
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor

interface Field {
    String getId()

    String getName()
}

class OrderableField implements Field {
    String id
    String name
    /** whether the field layout marks it required */
    boolean required
}

class CustomField extends OrderableField {
    String typeKey

    Long getIdAsLong() { id - 'customfield_' as Long }

    /** The type a plug-in registered under the key, else a plain text type of the host. */
    def getCustomFieldType() {
        Map types = ComponentManager.getInstance().getCustomFieldManager().types
        if (!types[typeKey]) {
            RenderableTextCFType type = new RenderableTextCFType(ComponentManager.getComponentInstanceOfType(CustomFieldValuePersister), null, null)
            type.init(new CustomFieldTypeModuleDescriptor(completeKey: typeKey, module: type))
            types[typeKey] = type
        }
        types[typeKey]
    }
}

class FieldManager {
    Map<String, OrderableField> systemFields = [:]
    CustomFieldManager customFieldManager

    FieldManager(Node data, CustomFieldManager customFieldManager) {
        this.customFieldManager = customFieldManager
        data.field.each { systemFields[it.@id] = new OrderableField(id: it.@id, name: it.@name, required: it.@required == 'true') }
    }

    Field getField(String id) { systemFields[id] ?: customFieldManager.getCustomFieldObject(id) }

    boolean isCustomField(Field field) { field instanceof CustomField }

    Set<Field> getAllAvailableNavigableFields() { new HashSet<Field>(systemFields.values().findAll { it.id != 'comment' } + customFieldManager.fields.values()) }
}
