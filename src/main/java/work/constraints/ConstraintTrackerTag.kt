/*
 * A static log tag, a fixed label passed through Logger.tagWithPrefix.
 */
package work.constraints

import androidx.work.Logger

abstract class ConstraintTrackerTag {
    companion object {
        @JvmStatic
        val tag: String = Logger.tagWithPrefix("ConstraintTracker");
    }
}
