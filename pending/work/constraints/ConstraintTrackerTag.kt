package work.constraints

import work.WorkLogger

/**
 * Holds the prefixed log tag shared by constraint tracker logging.
 */
abstract class ConstraintTrackerTag {
    companion object {
        @JvmStatic
        val tag: String = WorkLogger.tagWithPrefix("ConstraintTracker");
    }
}
