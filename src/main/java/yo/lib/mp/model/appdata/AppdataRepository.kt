/*
 * Stores per-file expiration times in the options database. markFileUsage turns an age into an
 * absolute time, setFileExpirationGmt formats it as a GMT string, and InsertTask writes the row on
 * a background thread.
 */
package yo.lib.mp.model.appdata

import utils.Threads
import rs.lib.mp.task.CoroutineTask
import app.time.TimeUtils
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

class AppdataRepository {
    fun markFileUsage(filePath: String, ageMs: Long) {
        this.setFileExpirationGmt(filePath, TimeUtils.currentTimeMs() + ageMs)
    }

    fun setFileExpirationGmt(filePath: String, expirationMs: Long) {
        val gmtString = TimeUtils.toGmtString(expirationMs)
        // Throws IllegalStateException if the time cannot be formatted, before any database work
        // starts.
        check(gmtString != null) { "gmtString is null" }
        InsertTask(filePath, gmtString).start()
    }


    private class InsertTask(private val filePath: String, private val expirationGmt: String) : CoroutineTask(Threads.background) {
        override fun doRun() {
            val db = MpOptionsDatabaseAccess.db
            db.locationQueries.insert(filePath, expirationGmt)
        }
    }

    companion object {

        /**
         * 7 days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
         */
        const val TEXTURE_EXPIRATION_AGE_MS = 7 * 24 * 60 * 60 * 1000L
        const val LANDSCAPE_EXPIRATION_AGE_MS = 7 * 24 * 60 * 60 * 1000L
    }
}
