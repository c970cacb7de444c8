package app.core

import app.time.TimeUtils

/**
 * The server's time as the app knows it: the device clock moved by the correction measured
 * against the server (TimeUtils.gmtCorrection, minutes). [sync] takes the correction in force and,
 * when it differs from the one taken before, tells TimeUtils.onClockChange.
 */
object ServerClock {
    private var syncedCorrectionMinutes = 0

    fun sync() {
        val correction = TimeUtils.gmtCorrection
        if (correction == syncedCorrectionMinutes) return
        syncedCorrectionMinutes = correction
        TimeUtils.onClockChange.fire()
    }
}
