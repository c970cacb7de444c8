/*
 * Backs the Preferences interface with Firebase Remote Config: the getters read straight from the
 * shared instance, while fetching and loading defaults are returned as tasks for the caller to
 * run. The instance is created lazily on first use, after FirebaseApp is initialized with the
 * activity-provider context. The interface methods map onto config actions with other names: delay
 * starts a fetch, clear activates fetched values and setEnabled sets the fetch interval.
 */
package app.remoteconfig

import app.flags.ResourceLocator
import app.core.ActivityProvider
import app.resources.XmlResourceLocator
import app.telemetry.Preferences
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import rs.lib.mp.task.Task2

class RemoteConfigService : Preferences {
    /**
     * Kotlin's lazy is synchronized by default, so concurrent first accesses run the initializer
     * only once.
     */
    private val remoteConfigLazy = lazy(RemoteConfigInitializer.instance)
    private val remoteConfig: FirebaseRemoteConfig
        get() = remoteConfigLazy.value

    override fun delay(millis: Long): Task2 {
        return RemoteConfigFetchTask(millis)
    }

    override fun setEnabled(enable: Boolean) {
        // Whatever enable is, the minimum fetch interval is set to zero, so fetches are not held
        // back by a cached result.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(0)
            .build()
        remoteConfig.setConfigSettingsAsync(configSettings)
    }

    override fun loadXml(xmlLocator: ResourceLocator): Task2 {
        // Only an XmlResourceLocator is accepted; any other locator throws ClassCastException
        // here.
        return RemoteConfigDefaultsTask((xmlLocator as XmlResourceLocator).resourceId())
    }

    override fun clear() {
        // activate makes the most recently fetched values visible to the getters below.
        remoteConfig.activate()
    }

    override fun getBoolean2(key: String): Boolean {
        return remoteConfig.getBoolean(key)
    }

    override fun getLong2(key: String): Long {
        return remoteConfig.getLong(key)
    }

    override fun getString2(key: String): String {
        return remoteConfig.getString(key)
    }

    private class RemoteConfigInitializer : Function0<FirebaseRemoteConfig> {
        override fun invoke(): FirebaseRemoteConfig {
            FirebaseApp.initializeApp(ActivityProvider.context())
            val instance = FirebaseRemoteConfig.getInstance()
            return instance
        }

        companion object {
            val instance = RemoteConfigInitializer()
        }
    }
}
