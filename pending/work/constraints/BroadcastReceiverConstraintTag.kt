package work.constraints

import work.WorkLogger

/**
 * Holds the prefixed log tag for broadcast receiver constraint trackers.
 */
abstract class BroadcastReceiverConstraintTag {
    companion object {
        @JvmStatic
        val tag: String = WorkLogger.tagWithPrefix("BrdcstRcvrCnstrntTrckr");
    }
}
