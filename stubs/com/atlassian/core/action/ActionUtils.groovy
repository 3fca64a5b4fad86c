/* Stand-in for the host's action helper (the host program is not rebuilt). */
package com.atlassian.core.action

import webwork.dispatcher.ActionResult

class ActionUtils {
    /** Throws the exception the action ended with, if any. */
    static void checkForErrors(ActionResult result) {
        if (result.getActionException()) throw result.getActionException()
    }
}
