/*
 * Base class for behaviour scripts: a script asks for form fields by name or id, changes them, and
 * then toMap gathers the recorded changes into a response map keyed by field id. Every lookup adds
 * a new FormField to formFields, which is shared state between the lookups and toMap. For that
 * reason toMap should run only after the script body has finished.
 */
package com.elvera.jira.groovy.user

import com.atlassian.jira.ComponentManager
import com.atlassian.jira.issue.CustomFieldManager
import com.atlassian.jira.issue.Issue
import com.atlassian.jira.issue.fields.Field
import com.atlassian.jira.issue.fields.FieldManager
import com.elvera.jira.groovy.Behaviour
import org.apache.log4j.Category

abstract class FieldBehaviours extends Script
{
	Behaviour b

	void init() {}

	def run()
	{
		super.run()
	}

	/** name of field being changed */
	String fieldChanged

	/** current values of the form to be edited */
	Map formContents

	/** field objects for form fields to be modified */
	List formFields = []

	/**
	 * underlying issue object being displayed in the form
	 */
	Issue underlyingIssue

	FormField getFieldByName(String name) {
		String fieldName = b.getFieldIdByName()[name]
		FormField field = fieldName ? getFieldById(fieldName) : null
		if (!field) {
			field = getFieldById(ComponentManager.getInstance().getFieldManager().getField(name).getId())
		}
		return field
	}

	// Each call makes and registers a fresh FormField, so asking twice for one id adds two
	// entries, and toMap writes both into the same rt entry.
	FormField getFieldById(String id) {
		// "timeoriginalestimate" is referred to as "timetracking" on the form
		if (id == 'timeoriginalestimate') {
			id = 'timetracking'
		}

		FormField formField = new FormField(id, this)

		formFields.add(formField)
		return formField
	}

	Map toMap(Map<String, Map> rt) {

		CustomFieldManager customFieldManager = ComponentManager.getInstance().getCustomFieldManager()
		FieldManager fieldManager = ComponentManager.getInstance().getFieldManager()

		formFields.each { FormField formField ->
			String fieldId = formField.getFieldId()

			// Entries already in rt are merged into rather than replaced.
			if (!rt[fieldId]) {
				Map map = [:]
				rt[fieldId] = map
			}

			if (formField.titleChanged) {
				rt[fieldId]['errorMsg'] = (formField.getTitle() ?: "")
			}
			if (formField.helpTextChanged) {
				rt[fieldId]['helpText'] = (formField.getHelpText() ?: "")
			}
			if (formField.valueChanged) {
				rt[fieldId]['setValue'] = formField.getFormValue()
			}
			if (formField.validityChanged)
				rt[fieldId]['validity'] = formField.isValid()? 'valid' : 'invalid'
			// If both validity flags are set, this later write wins, leaving an empty string.
			if (formField.removeValidityChanged)
				rt[fieldId]['validity'] = ""
			if (formField.readOnlyChanged)
				rt[fieldId]['readonly'] = formField.isReadOnly() ? 'true' : 'false'
			if (formField.requiredChanged)
				rt[fieldId]['required'] = formField.isRequired() ? 'true' : 'false'
			if (formField.fieldOptionsChanged)
				rt[fieldId]['fieldOptions'] = formField.getFieldOptions()
			if (formField.hiddenChanged)
				rt[fieldId]['hidden'] = formField.isHidden() ? 'true' : 'false'
			if (formField.overlayChanged)
				rt[fieldId]['overlay'] = formField.getOverlay()

			// drop entries with no changes
			if (!rt[fieldId]) {
				rt.remove(fieldId)
			}
			if (rt[fieldId]) {
				// Any failed lookup is swallowed, which can leave an entry with fieldType but no
				// displayName, or with neither.
				try {
					Field field = fieldManager.getField(formField.getFieldId())
					if (fieldManager.isCustomField(field)) {
						// Custom fields report their type's complete module key, while system
						// fields report their class name.
						rt[fieldId]['fieldType'] = customFieldManager.getCustomFieldObject(field.getId()).getCustomFieldType().getDescriptor().getCompleteKey()
					} else {
						rt[fieldId]['fieldType'] = field.class.name
					}
					rt[fieldId]['displayName'] = field.name
				} catch (Exception ignored) {
					// do nothing
				}
			}
		}

		return rt
	}

	Category log = Category.getInstance(FieldBehaviours.class)
}
