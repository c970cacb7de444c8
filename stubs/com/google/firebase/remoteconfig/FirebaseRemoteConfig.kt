// Stand-in for Firebase Remote Config, which can't be had here: written from the project's
// callers (app.remoteconfig.RemoteConfigService, RemoteConfigFetchTask, RemoteConfigDefaultsTask).
// There is no server: a fetch brings nothing new, so the values are the in-app defaults read from
// the defaults XML resource (<defaultsMap><entry><key/><value/></entry>...).
package com.google.firebase.remoteconfig

import android.content.res.XmlResourceParser
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import app.core.ActivityProvider
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, String>()
    private var settings = FirebaseRemoteConfigSettings.Builder().build()

    fun setConfigSettingsAsync(value: FirebaseRemoteConfigSettings): Task<Void?> {
        settings = value
        return Tasks.forResult(null)
    }

    fun setDefaultsAsync(resourceId: Int): Task<Void?> {
        // The app's own context: the build holds no Firebase project values, so no FirebaseApp is
        // initialized to give one.
        val context = ActivityProvider.context()
        return try {
            val values = readDefaults(context.resources.getXml(resourceId))
            synchronized(defaults) { defaults.putAll(values) }
            Tasks.forResult(null)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    /** No server answers here: the fetch completes with nothing new. */
    fun fetch(minimumFetchIntervalInSeconds: Long): Task<Void?> = Tasks.forResult(null)

    /** Nothing was fetched, so nothing new becomes active. */
    fun activate(): Task<Boolean> = Tasks.forResult(false)

    fun getString(key: String): String = synchronized(defaults) { defaults[key] } ?: ""

    fun getBoolean(key: String): Boolean {
        val value = getString(key).lowercase()
        return value == "true" || value == "1" || value == "yes" || value == "on"
    }

    fun getLong(key: String): Long = getString(key).trim().toLongOrNull() ?: 0L

    private fun readDefaults(parser: XmlResourceParser): Map<String, String> {
        val result = HashMap<String, String>()
        var tag: String? = null
        var key: String? = null
        var value: String? = null
        try {
            val it = parser
            var event = it.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> tag = it.name
                    XmlPullParser.TEXT -> when (tag) {
                        "key" -> key = it.text.trim()
                        "value" -> value = it.text
                    }
                    XmlPullParser.END_TAG -> {
                        if (it.name == "entry") {
                            val k = key
                            if (k != null) result[k] = value ?: ""
                            key = null
                            value = null
                        }
                        tag = null
                    }
                }
                event = it.next()
            }
        } finally {
            parser.close()
        }
        return result
    }

    companion object {
        private val shared by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = shared
    }
}
