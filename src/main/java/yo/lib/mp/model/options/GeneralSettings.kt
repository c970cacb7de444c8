/*
 * Keeps small app-wide values in the key-value store YoModel.settings, separate from the JSON
 * options tree that Options saves. Each property maps one fixed key to a typed getter and setter.
 * These read and write the store directly on every access, with no caching in this object.
 * Timestamps are kept as text: setters format the Long with TimeUtils.formatTime and getters parse
 * it back with TimeUtils.parseTime. Nullable string setters go through setString, so assigning
 * null deletes the key, and generic accessors at the end reach any other key.
 */
package yo.lib.mp.model.options

import app.time.TimeUtils
import app.core.DebugFlags
import yo.lib.mp.model.YoModel

object GeneralSettings {
    /**
     * Allowed values for ruConfigFetchPolicy; its getter falls back to RU_CONFIG_FETCH_POLICY_ALL
     * when nothing is stored.
     */
    const val RU_CONFIG_FETCH_POLICY_ALL: String = "all"
    const val RU_CONFIG_FETCH_POLICY_RU_LOCALE: String = "ru_locale"
    const val RU_CONFIG_FETCH_POLICY_NEVER: String = "never"

    /**
     * Chosen once, when the object is initialized, from the debug and test flags. Debug gives
     * 10,000 ms (10 seconds) and test gives 86,400,000 ms (24 hours). Any other build gives
     * 2,592,000,000 ms, which is 30 days of 86,400,000 ms.
     */
    @JvmField
    val NEW_LANDSCAPES_CHECK_INTERVAL_MS: Long = when {
        DebugFlags.isDebug -> 10_000L
        DebugFlags.isTest -> 86_400_000L
        else -> 2_592_000_000L
    }

    /**
     * Written through setString, so assigning null removes the clientId key rather than storing a
     * value.
     */
    @JvmStatic
    var clientId: String?
        get() = YoModel.settings.getString("clientId")
        set(value) {
            setString("clientId", value)
        }

    @JvmStatic
    var isLocationOnboardingSeen: Boolean
        get() = YoModel.settings.getBoolean("pref_location_onboarding_seen")
        set(value) {
            YoModel.settings.putBoolean("pref_location_onboarding_seen", value)
        }

    @JvmStatic
    var areLegacyLandscapesMovedToStorage: Boolean
        get() = YoModel.settings.getBoolean("landscape_moved_to_storage")
        set(value) {
            YoModel.settings.putBoolean("landscape_moved_to_storage", value)
        }

    @JvmStatic
    var isFixAerisStationPrefixesMigrated: Boolean
        get() = YoModel.settings.getBoolean("fix_aeris_station_prefixes_migrated_2")
        set(value) {
            YoModel.settings.putBoolean("fix_aeris_station_prefixes_migrated_2", value)
        }

    /**
     * Stored as the text produced by TimeUtils.formatTime and parsed back with TimeUtils.parseTime
     * on every read; activityStopTimestamp, appDestroyTimestamp and nextFilesPurgeGmt use the same
     * scheme.
     */
    @JvmStatic
    var appPauseTimestamp: Long
        get() = TimeUtils.parseTime(YoModel.settings.getString("app_pause_timestamp"))
        set(value) {
            setString("app_pause_timestamp", TimeUtils.formatTime(value))
        }

    @JvmStatic
    var activityStopTimestamp: Long
        get() = TimeUtils.parseTime(YoModel.settings.getString("activity_stop_timestamp"))
        set(value) {
            setString("activity_stop_timestamp", TimeUtils.formatTime(value))
        }

    @JvmStatic
    var activitySessionCount: Long
        get() = YoModel.settings.getLong("activity_session_count", 0L)
        set(value) {
            YoModel.settings.putLong("activity_session_count", value)
        }

    @JvmStatic
    var appDestroyTimestamp: Long
        get() = TimeUtils.parseTime(YoModel.settings.getString("appDestroyTimestamp"))
        set(value) {
            setString("appDestroyTimestamp", TimeUtils.formatTime(value))
        }

    /**
     * Returns -1 until a version code has been stored, which lets a reader detect that no code was
     * saved yet.
     */
    @JvmStatic
    var lastVersionCode: Int
        get() = YoModel.settings.getInt("last_version_code", -1)
        set(value) {
            YoModel.settings.putInt("last_version_code", value)
        }

    @JvmStatic
    var launchCount: Long
        get() = YoModel.settings.getLong("launchCount", 0L)
        set(value) {
            YoModel.settings.putLong("launchCount", value)
        }

    @JvmStatic
    var savedAuthorLandscapeCounter: Long
        get() = YoModel.settings.getLong("savedAuthorLandscapeCounter", 0L)
        set(value) {
            YoModel.settings.putLong("savedAuthorLandscapeCounter", value)
        }

    @JvmStatic
    var newLandscapesCheckGmt: Long
        get() = YoModel.settings.getLong("new_landscapes_check_gmt")
        set(value) {
            YoModel.settings.putLong("new_landscapes_check_gmt", value)
        }

    @JvmStatic
    var isNewLandscapesNotificationPending: Boolean
        get() = YoModel.settings.getBoolean("new_landscapes_notification_pending")
        set(value) {
            YoModel.settings.putBoolean("new_landscapes_notification_pending", value)
        }

    /**
     * The getter passes RU_CONFIG_FETCH_POLICY_ALL both as the store default and after the elvis
     * operator, so it never yields null. The setter writes any string as given, without checking
     * it against the three constants.
     */
    @JvmStatic
    var ruConfigFetchPolicy: String
        get() = YoModel.settings.getString("ru_config_fetch_policy", RU_CONFIG_FETCH_POLICY_ALL) ?: RU_CONFIG_FETCH_POLICY_ALL
        set(value) {
            YoModel.settings.putString("ru_config_fetch_policy", value)
        }

    @JvmStatic
    var ruConfigLastDownloadGmt: Long
        get() = YoModel.settings.getLong("ru_config_last_download_gmt")
        set(value) {
            YoModel.settings.putLong("ru_config_last_download_gmt", value)
        }

    var lastHomeCountryCode: String?
        get() = YoModel.settings.getString("last_home_country_code", null)
        set(value) {
            // Skips the write when the stored value already equals the new one, null included.
            // Unlike setString, a null that differs from the stored value is handed to putString
            // instead of removing the key.
            if (lastHomeCountryCode == value) return
            YoModel.settings.putString("last_home_country_code", value)
        }

    /**
     * The three last-good provider ids and the three provider lists below are nullable and written
     * through setString, so null clears the stored key.
     */
    @JvmStatic
    var lastGoodBannerProviderId: String?
        get() = YoModel.settings.getString("last_good_banner_provider_id", null)
        set(value) {
            setString("last_good_banner_provider_id", value)
        }

    @JvmStatic
    var lastGoodRewardedProviderId: String?
        get() = YoModel.settings.getString("last_good_rewarded_provider_id", null)
        set(value) {
            setString("last_good_rewarded_provider_id", value)
        }

    @JvmStatic
    var lastGoodNativeProviderId: String?
        get() = YoModel.settings.getString("last_good_native_provider_id", null)
        set(value) {
            setString("last_good_native_provider_id", value)
        }

    @JvmStatic
    var lastBannerProviders: String?
        get() = YoModel.settings.getString("last_banner_providers", null)
        set(value) {
            setString("last_banner_providers", value)
        }

    @JvmStatic
    var lastRewardedProviders: String?
        get() = YoModel.settings.getString("last_rewarded_providers", null)
        set(value) {
            setString("last_rewarded_providers", value)
        }

    @JvmStatic
    var lastNativeProviders: String?
        get() = YoModel.settings.getString("last_native_providers", null)
        set(value) {
            setString("last_native_providers", value)
        }

    @JvmStatic
    var serverRootDomain: String?
        get() = YoModel.settings.getString("rootDomain", null)
        set(value) {
            setString("rootDomain", value)
        }

    @JvmStatic
    var userRootDomain: String?
        get() = YoModel.settings.getString("userRootDomain", null)
        set(value) {
            setString("userRootDomain", value)
        }

    @JvmStatic
    var nextFilesPurgeGmt: Long
        get() = TimeUtils.parseTime(YoModel.settings.getString("nextFilesPurgeGmt"))
        set(value) {
            setString("nextFilesPurgeGmt", TimeUtils.formatTime(value))
        }

    /**
     * Generic accessors for keys that have no dedicated property; getString passes null as the
     * default, while the other getters take the caller's default.
     */
    @JvmStatic
    fun getBoolean(key: String, defaultValue: Boolean): Boolean = YoModel.settings.getBoolean(key, defaultValue)

    @JvmStatic
    fun getString(key: String): String? = YoModel.settings.getString(key, null)

    @JvmStatic
    fun getInt(key: String, defaultValue: Int): Int = YoModel.settings.getInt(key, defaultValue)

    @JvmStatic
    fun getLong(key: String, defaultValue: Long): Long = YoModel.settings.getLong(key, defaultValue)

    @JvmStatic
    fun setBoolean(key: String, value: Boolean) {
        YoModel.settings.putBoolean(key, value)
    }

    @JvmStatic
    fun setInt(key: String, value: Int) {
        YoModel.settings.putInt(key, value)
    }

    @JvmStatic
    fun setLong(key: String, value: Long) {
        YoModel.settings.putLong(key, value)
    }

    /**
     * Assigning null removes the key instead of writing a value, which is how the nullable
     * properties above are cleared.
     */
    @JvmStatic
    fun setString(key: String, value: String?) {
        if (value != null) {
            YoModel.settings.putString(key, value)
        } else {
            YoModel.settings.remove(key)
        }
    }
}
