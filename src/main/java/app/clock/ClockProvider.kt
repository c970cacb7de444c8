package app.clock

import android.net.Uri

/**
 * The desk clock's content provider: the host names its authority at start, and the alarm data
 * is reached under it.
 */
object ClockProvider {
    private var authorityValue = "yo.app.deskclock.provider"

    @JvmStatic
    fun getAuthority(): String = authorityValue

    @JvmStatic
    fun setAuthority(authority: String) {
        authorityValue = authority
    }

    /** The provider's table of alarms under the current authority. */
    @JvmStatic
    fun getAlarmsUri(): Uri = Uri.parse("content://$authorityValue/alarms")
}
