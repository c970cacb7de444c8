package app.core

import app.time.TimeUtils

/**
 * The server's time as the app knows it: the device clock moved by the correction measured
 * against the server (TimeUtils.gmtCorrection, minutes). [sync] takes the correction in force into
 * this clock and, when it differs from the one taken before, tells TimeUtils.onClockChange.
 */
object ServerClock {
    private var syncedCorrectionMinutes = 0

    /** GMT of the last [sync], 0 before the first. */
    var lastSyncGmt = 0L
        private set

    fun sync() {
        lastSyncGmt = TimeUtils.now()
        val correction = TimeUtils.gmtCorrection
        if (correction == syncedCorrectionMinutes) return
        syncedCorrectionMinutes = correction
        TimeUtils.onClockChange.fire()
    }

    /** GMT now on the server's time, with the correction of the last [sync]. */
    fun now(): Long = TimeUtils.deviceNow() + syncedCorrectionMinutes * TimeUtils.MINUTE_MS
}
