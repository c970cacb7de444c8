package work.constraints

import work.WorkLogger

/**
 * Holds the prefixed log tag for battery charging tracking.
 */
abstract class BatteryChargingTag {
    companion object {
        @JvmStatic
        val tag: String = WorkLogger.tagWithPrefix("BatteryChrgTracker");
    }
}
