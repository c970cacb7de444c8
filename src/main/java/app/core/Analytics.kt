package app.core

import android.app.Activity

/**
 * An analytics service; app.telemetry.Analytics forwards to the one installed.
 */
interface Analytics {
    fun logEvent(eventName: String, params: Map<String, String>?)

    fun logScreen(activity: Activity, screenTag: String?)

    fun setUserProperty(name: String, value: String?)
}
