/* Stand-in for the host's screen renderer (the host program is not rebuilt): renders every field with the one field layout. */
package com.atlassian.jira.issue.fields.screen

import com.atlassian.jira.ComponentManager
import com.atlassian.jira.issue.Issue
import com.atlassian.jira.issue.fields.OrderableField
import com.atlassian.jira.issue.fields.layout.field.FieldLayout
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem

class FieldScreenRenderer {
    FieldLayout fieldLayout

    FieldLayoutItem getFieldScreenRenderLayoutItem(OrderableField field) { fieldLayout.items.find { it.orderableField.id == field.id } }
}

class FieldScreenRendererFactory {
    FieldScreenRenderer getFieldScreenRenderer(Issue issue) {
        def fieldManager = ComponentManager.getInstance().getFieldManager()
        List fields = fieldManager.systemFields.values() + fieldManager.customFieldManager.fields.values()
        new FieldScreenRenderer(fieldLayout: new FieldLayout(items: fields.collect { new FieldLayoutItem(orderableField: it) }))
    }
}
