package work.constraints

import work.WorkLogger

/**
 * Holds the prefixed log tag for battery-not-low tracking.
 */
abstract class BatteryNotLowTag {
    companion object {
        @JvmStatic
        val tag: String = WorkLogger.tagWithPrefix("BatteryNotLowTracker");
    }
}
