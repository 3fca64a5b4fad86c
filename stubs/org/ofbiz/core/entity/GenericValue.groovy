/* Stand-in for the issue tracker's entity row (the host program is not rebuilt): a map of field names to values. */
package org.ofbiz.core.entity

class GenericValue extends LinkedHashMap<String, Object> {
    GenericValue() {}

    GenericValue(Map values) { super(values) }
}
