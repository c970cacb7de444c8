/*
 * Implements Analytics on top of Firebase Analytics. The FirebaseAnalytics instance is created
 * lazily on first use, through a provider object that reads the application context. Screen views
 * are sent as ordinary "screen_view" events.
 */
package app.startup

import android.app.Activity
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import app.core.Analytics
import v4.AppContext
import v4.Logger

class FirebaseAnalyticsTracker : Analytics {
    /**
     * Kotlin's lazy in its default mode is synchronized, so concurrent first calls create only one
     * instance.
     */
    private val analyticsLazy = lazy(FirebaseAnalyticsProvider)
    private val analytics get() = analyticsLazy.value

    override fun logEvent(eventName: String, params: Map<String, String>?) {
        Logger.log("RsFirebaseAnalytics", eventName)
        // A null map yields a null bundle; otherwise every entry becomes a string extra.
        val bundle = params?.let { Bundle().apply { params.forEach { (key, value) -> putString(key, value) } } }
        analytics.logEvent(eventName, bundle)
    }

    override fun logScreen(activity: Activity, screenTag: String?) {
        val params = mutableMapOf<String, String>()
        // With a null tag, the event goes out with an empty parameter bundle.
        screenTag?.let { params.put("firebase_screen_id", it) }
        logEvent("screen_view", params)
    }

    override fun setUserProperty(name: String, value: String?) {
        analytics.setUserProperty(name, value);
    }

    private object FirebaseAnalyticsProvider : Function0<FirebaseAnalytics> {
        override fun invoke(): FirebaseAnalytics {
            return FirebaseAnalytics.getInstance(AppContext.getInstance().getContext())
        }
    }
}
