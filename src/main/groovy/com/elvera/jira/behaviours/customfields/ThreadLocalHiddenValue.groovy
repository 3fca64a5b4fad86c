/* Per-thread flag of whether the last value read by a hideable custom field type was hidden. */
package com.elvera.jira.behaviours.customfields

class ThreadLocalHiddenValue {
    private static final ThreadLocal<Boolean> hidden = new ThreadLocal<Boolean>()

    static void set(Boolean value) { hidden.set(value) }

    static Boolean get() { hidden.get() }
}
