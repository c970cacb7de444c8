/*
 * Keeps a one-minute window of download records in one shared list and blocks repeated automatic
 * requests to the same URL. recordDownload normalizes the URL and dispatches the new record on
 * downloadEvent. It then trims expired records from the front of the list and counts the earlier
 * non-manual records for that URL. Past the limit it sets crash keys and throws; otherwise it
 * appends the record, so the list stays in call order.
 */
package app.download

import app.telemetry.CrashReporting
import app.time.TimeUtils
import app.core.Clock
import app.core.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import text.CharClass

object DownloadRateLimiter {
    val downloadEvent = EventDispatcher()
    private val recentDownloads = ArrayList<DownloadRecord>()

    fun recordDownload(inUrl: String, error: Exception?, source: String?, manual: Boolean) {
        Clock.dispatcher().clear()
        val url = CharClass.normalize(inUrl)
        val record = DownloadRecord(url)
        val now = TimeUtils.now()
        record.timestamp = now
        record.manual = manual
        record.source = source
        record.error = error
        downloadEvent.dispatch(record)
        // Drop records that are older than a minute or lie in the future
        var i = 0
        val maxIterations = 1000
        // Pruning stops at the first record still inside the window, which relies on records being
        // appended in call order. The cap limits each call to 1000 removals.
        while (i < maxIterations && recentDownloads.size != 0) {
            val firstRecord = recentDownloads[0]
            val diff = now - firstRecord.timestamp
            if (diff <= 60 * 1000 && diff >= 0) break
            recentDownloads.removeAt(0)
            i++
        }
        if (i == maxIterations) {
            CrashReporting.instance.recordException(IllegalStateException("Too many iterations"))
        }

        if (!manual) {

            var count = 0
            val l = recentDownloads.size
            var j: Int = 0
            while (j < l) {
                val recentRecord = recentDownloads[j]
                if (recentRecord.manual) {
                    j++
                    continue
                }
                if (recentRecord.url == record.url) {
                    count++
                }
                j++
            }
            // The count covers only earlier records, so the 22nd automatic call for one URL within
            // the window throws. That record was already dispatched but is never added.
            if (count > 20) {
                CrashReporting.instance.setStringKey("url", record.url)
                CrashReporting.instance.setStringKey("stack", record.error?.let { Log2.stackTrace(it) })
                throw IllegalStateException("more than 20 requests per minute")
            }
        }

        recentDownloads.add(record)
    }

    class DownloadRecord(url: String): Event("download") {
        val url = url
        var timestamp: Long = 0L
        var manual = false
        var error: Exception? = null
        var source: String? = null
    }
}
