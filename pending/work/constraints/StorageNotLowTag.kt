package work.constraints

import work.WorkLogger

/**
 * Holds the prefixed log tag for storage-not-low tracking.
 */
abstract class StorageNotLowTag {
    companion object {
        @JvmStatic
        val tag: String = WorkLogger.tagWithPrefix("StorageNotLowTracker");
    }
}
