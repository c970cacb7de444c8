package app.core

import android.app.Activity

/**
 * An analytics service; app.telemetry.Analytics forwards to the one installed.
 */
interface Analytics {
    fun logEvent(eventName: String, params: Map<String, String>?)

    fun logScreen(activity: Activity, screenTag: String?)

    fun setUserProperty(name: String, value: String?)

    /**
     * Called when an activity comes to the front: a tracker that holds events back sends them
     * now. A tracker that sends each event at once has nothing to do.
     */
    fun cleanup() {}
}
