/*
 * Picks which ad providers to use and maps AdMob unit ids to the unit ids of other ad networks.
 * composeAdProviderQueue decides the provider list from the home location, the locale and the
 * toUseRussianNetwork flag, which initToUseRussianNetwork sets from the store, the license
 * estimates and remote config. resolveUnitId turns an AdMob unit id into the id a given network
 * expects, using the companion's per-network tables, the test-id table when IS_TESTING is set, and
 * mapYandexBlockId for the "yandex" network. Provider fields such as myTargetAdvertising are
 * filled in from outside and read lazily.
 */
package yo.lib.mp.model

import ads.AdProvider
import advertising.ConsentController
import i18n.Strings
import app.telemetry.CrashReporting
import yo.lib.mp.model.ad.InterstitialOwner
import yo.lib.mp.model.ad.NativeSplashAdOwner
import yo.lib.mp.model.ad.RewardedVideoOwner
import yo.lib.mp.model.ad.YoAdvertisingAccess
import yo.lib.mp.model.location.LocationInfoCollection

class YoAdvertising {
    lateinit var nativeSplashOwner: NativeSplashAdOwner

    lateinit var interstitialOwner: InterstitialOwner

    lateinit var rewardedVideoOwner: RewardedVideoOwner

    var consentController: ConsentController? = null

    /**
     * Built on first access and cached afterwards. It throws while myTargetAdvertising is still
     * null, and because a failed lazy initializer is not cached, the next read tries again.
     */
    val ruProviders: Array<AdProvider> by lazy {
        YoModel.remoteConfig.getString("ru_ad_providers")
        arrayOf(checkNotNull(myTargetAdvertising))
    }

    var myTargetAdvertising: AdProvider? = null

    var yandexAdvertising: AdProvider? = null

    val canRequestAds: Boolean
        get() = true

    /**
     * Stays false until initToUseRussianNetwork runs; only that method can set it.
     */
    var toUseRussianNetwork: Boolean = false
        private set

    val personizedAdsAllowed: Boolean
        get() = true

    /**
     * Returns the providers to try, chosen in this order: Ukraine home, then the Russian-network
     * flag, then everything else. Because ruProviders is read first, this throws on every path
     * while myTargetAdvertising is unset.
     */
    fun composeAdProviderQueue(): Array<AdProvider> {
        val locationInfo = LocationInfoCollection.get(YoModel.locationManager.resolveHomeId())
        val localeLanguage = Strings.languageCode(Strings.locale())
        val ruProviders = this.ruProviders
        // A Ukraine home gets only the primary provider from YoAdvertisingAccess, even when the
        // Russian-network flag is on.
        return if (locationInfo.isUkraine) {
            arrayOf(checkNotNull(YoAdvertisingAccess.INSTANCE.primaryAdvertising))
        } else if (YoModel.ad.toUseRussianNetwork) {
            // An empty list is reported, and the default provider is used so that callers still
            // get exactly one entry.
            if (ruProviders.isEmpty()) {
                CrashReporting.recordException(IllegalStateException("ruProviders is empty"))
                arrayOf(checkNotNull(YoAdvertisingAccess.getAdvertising()))
            } else {
                ruProviders
            }
        } else if (locationInfo.isCis || YoModel.licenseManager.isBelarusAccountEstimation || localeLanguage == "ru") {
            arrayOf(checkNotNull(YoAdvertisingAccess.getAdvertising()))
        } else {
            arrayOf(checkNotNull(YoAdvertisingAccess.getAdvertising()))
        }
    }

    fun requestConsentController(): ConsentController {
        error("Required value was null.")
    }

    /**
     * Should run after user origin detection; if detection has not happened, this reports it to
     * crash reporting but still computes the flag from current estimates.
     */
    fun initToUseRussianNetwork() {
        if (!YoModel.licenseManager.wasUserOriginDetected) {
            CrashReporting.recordException(IllegalStateException("user origin is not detected yet"))
        }
        // && binds tighter than ||, so the flag is true for the Russian store, or for a non-Huawei
        // store when both the Russia account estimate and the "ru_ads" remote flag are true.
        toUseRussianNetwork = YoModel.isRussianStore ||
            (YoModel.store != Store.HUAWEI) &&
            YoModel.licenseManager.isRussiaAccountEstimation && YoModel.remoteConfig.getBoolean("ru_ads")
    }

    /**
     * Returns null for AdMob ids that have no Yandex equivalent, for example
     * ADMOB_INTERSTITIAL_ID; real ids read their block id from remote config, and test ids use
     * fixed demo names.
     */
    fun mapYandexBlockId(admobBlockId: String): String? {
        when (admobBlockId) {
            ADMOB_BANNER_ID -> return (YoModel.remoteConfig.requireString("yandex_banner_id"))
            ADMOB_BANNER_RADAR_ID -> return (YoModel.remoteConfig.requireString("yandex_banner_radar_id"))
            ADMOB_LANDSCAPE_REWARDED_VIDEO_ID -> return (YoModel.remoteConfig.requireString("yandex_rewarded_video_id"))
            ADMOB_TEST_BANNER_ID -> return ("demo-banner-yandex")
            ADMOB_TEST_REWARDED_ID -> return ("demo-rewarded-yandex")
            ADMOB_TEST_NATIVE_ID -> return ("demo-native-content-yandex")
            ADMOB_EXIT_NATIVE_ID -> return (YoModel.remoteConfig.requireString("yandex_native_popup_id"))
        }
        return null
    }

    /**
     * Resolves the unit id for a network; e.g. "huawei" with ADMOB_BANNER_ID gives
     * HUAWEI_BANNER_ID, and a network missing from networkToUnitMap gets the AdMob id back
     * unchanged.
     */
    fun resolveUnitId(networkId: String, admobBlockId: String): String {
        // Yandex ids come only from mapYandexBlockId, so an AdMob id with no mapping makes
        // checkNotNull throw.
        if (networkId == "yandex") {
            if (IS_TESTING) {
                // In testing mode every AdMob id must have a test counterpart; otherwise this
                // throws before any Yandex lookup.
                val testAdMobId = checkNotNull(admobUnitIdToTestIdMap.get(admobBlockId))
                val yandexTestBlockId = mapYandexBlockId(testAdMobId)
                if (yandexTestBlockId != null) {
                    return yandexTestBlockId
                }
            }
            return checkNotNull(mapYandexBlockId(admobBlockId))
        }
        // Null for any network without its own table, which includes AdMob itself.
        val networkBlocks = networkToUnitMap.get(networkId)
        // Testing mode swaps in the AdMob test id first; when the network has no test entry for
        // it, control falls through to the lookup of the real id below.
        if (IS_TESTING) {
            val testAdMobId = admobUnitIdToTestIdMap.get(admobBlockId)
            checkNotNull(testAdMobId)
            var networkTestBlockId: String? = testAdMobId
            // Networks without a table get the AdMob test id itself.
            if (networkBlocks == null) {
                return testAdMobId
            }
            if (networkId == "yandex") {
                networkTestBlockId = mapYandexBlockId(testAdMobId)
                if (networkTestBlockId != null) {
                    return networkTestBlockId
                }
            }
            // A test-id lookup, e.g. "myTarget" with ADMOB_TEST_BANNER_ID gives the string form of
            // MY_TARGET_TEST_ADAPTIVE_BANNER_SLOT_ID.
            networkTestBlockId = networkBlocks[testAdMobId]
            if (networkTestBlockId != null) {
                return networkTestBlockId
            }
        }
        if (networkBlocks == null) {
            return admobBlockId
        }
        // A known network whose table lacks this AdMob id is treated as a configuration error and
        // throws, naming both ids in the message.
        val result = networkBlocks.get(admobBlockId)
            ?: error("Unit not found, admobBannerId=" + admobBlockId + ", networkId=" + networkId)
        return result
    }

    companion object {
        const val IS_TESTING: Boolean = false
        const val ADMOB_LANDSCAPE_REWARDED_VIDEO_ID: String = "ca-app-pub-0000000000000000/0000000006"
        const val ADMOB_PUBLISHER_ID: String = "pub-0000000000000000"
        const val ADMOB_BANNER_RADAR_ID: String = "ca-app-pub-0000000000000000/0000000003"
        const val ADMOB_BANNER_ID: String = "ca-app-pub-0000000000000000/0000000002"
        const val ADMOB_INTERSTITIAL_ID: String = "ca-app-pub-0000000000000000/0000000005"
        const val ADMOB_POST_SPLASH_INTERSTITIAL_ID: String = "ca-app-pub-0000000000000000/0000000008"
        const val ADMOB_EXIT_NATIVE_ID: String = "ca-app-pub-0000000000000000/0000000004"
        const val ADMOB_APP_OPEN_ID: String = "ca-app-pub-0000000000000000/0000000001"
        const val ADMOB_NATIVE_LOCATION_SEARCH_ID: String = "ca-app-pub-0000000000000000/0000000007"
        const val ADMOB_TEST_BANNER_ID: String = "ca-app-pub-3940256099942544/6300978111"
        const val ADMOB_TEST_INTERSTITIAL_ID: String = "ca-app-pub-3940256099942544/1033173712"
        const val ADMOB_TEST_REWARDED_ID: String = "ca-app-pub-3940256099942544/5224354917"
        const val ADMOB_TEST_NATIVE_ID: String = "ca-app-pub-3940256099942544/2247696110"
        const val ADMOB_TEST_APP_OPEN_ID: String = "ca-app-pub-3940256099942544/3419835294"

        const val HUAWEI_BANNER_ID: String = "huawei-banner-id"
        const val HUAWEI_TEST_BANNER_ID: String = "testw6vs28auh3"
        const val HUAWEI_TEST_INTERSTITIAL_ID: String = "testb4znbuh3n2"
        const val HUAWEI_INTERSTITIAL_ID: String = "huawei-interstitial-id"
        const val HUAWEI_EXIT_NATIVE_ID: String = "huawei-exit-native-id"
        const val HUAWEI_LANDSCAPE_REWARDED_VIDEO_ID: String = "huawei-rewarded-video-id"
        const val HUAWEI_TEST_REWARDED_ID: String = "testx9dtjwj8hp"
        const val HUAWEI_TEST_NATIVE_ID: String = "testy63txaom86"

        const val MY_TARGET_BANNER_SLOT_ID_1: Int = 380512
        const val MY_TARGET_BANNER_SLOT_ID_2: Int = 491112
        const val MY_TARGET_RADAR_BANNER_SLOT_ID: Int = MY_TARGET_BANNER_SLOT_ID_2
        const val MY_TARGET_REWARDED_SLOT_ID: Int = 389934
        const val MY_TARGET_NATIVE_SLOT_ID_1: Int = 389931
        const val MY_TARGET_NATIVE_SLOT_ID_2: Int = 492817
        const val MY_TARGET_BANNER_SLOT_ID: Int = MY_TARGET_BANNER_SLOT_ID_1
        const val MY_TARGET_NATIVE_SLOT_ID: Int = MY_TARGET_NATIVE_SLOT_ID_1
        const val MY_TARGET_NATIVE_LOCATION_SEARCH_ID: Int = MY_TARGET_NATIVE_SLOT_ID_2
        const val MY_TARGET_TEST_REWARDED_SLOT_ID: Int = 45101
        const val MY_TARGET_TEST_NATIVE_SLOT_ID: Int = 6590
        const val MY_TARGET_TEST_ADAPTIVE_BANNER_SLOT_ID: Int = 794557

        /**
         * Maps each production AdMob unit to the AdMob test unit of the same format; several
         * production units share one test unit.
         */
        val admobUnitIdToTestIdMap: Map<String, String> = mapOf(
            ADMOB_BANNER_ID to ADMOB_TEST_BANNER_ID,
            ADMOB_BANNER_RADAR_ID to ADMOB_TEST_BANNER_ID,
            ADMOB_INTERSTITIAL_ID to ADMOB_TEST_INTERSTITIAL_ID,
            ADMOB_APP_OPEN_ID to ADMOB_TEST_APP_OPEN_ID,
            ADMOB_POST_SPLASH_INTERSTITIAL_ID to ADMOB_TEST_INTERSTITIAL_ID,
            ADMOB_LANDSCAPE_REWARDED_VIDEO_ID to ADMOB_TEST_REWARDED_ID,
            ADMOB_EXIT_NATIVE_ID to ADMOB_TEST_NATIVE_ID,
            ADMOB_NATIVE_LOCATION_SEARCH_ID to ADMOB_TEST_NATIVE_ID
        )

        /**
         * Per-network tables keyed by AdMob unit id, covering both production and test ids;
         * myTarget values are integer slot ids stored as strings.
         */
        private val networkToUnitMap: Map<String, Map<String, String>> = mapOf(
            "huawei" to mapOf(
                ADMOB_BANNER_ID to HUAWEI_BANNER_ID,
                ADMOB_BANNER_RADAR_ID to HUAWEI_BANNER_ID,
                ADMOB_INTERSTITIAL_ID to HUAWEI_INTERSTITIAL_ID,
                ADMOB_LANDSCAPE_REWARDED_VIDEO_ID to HUAWEI_LANDSCAPE_REWARDED_VIDEO_ID,
                ADMOB_EXIT_NATIVE_ID to HUAWEI_EXIT_NATIVE_ID,
                ADMOB_TEST_BANNER_ID to HUAWEI_TEST_BANNER_ID,
                ADMOB_TEST_INTERSTITIAL_ID to HUAWEI_TEST_INTERSTITIAL_ID,
                ADMOB_TEST_REWARDED_ID to HUAWEI_TEST_REWARDED_ID,
                ADMOB_TEST_NATIVE_ID to HUAWEI_TEST_NATIVE_ID
            ),
            "myTarget" to mapOf(
                ADMOB_BANNER_ID to MY_TARGET_BANNER_SLOT_ID.toString(),
                ADMOB_BANNER_RADAR_ID to MY_TARGET_RADAR_BANNER_SLOT_ID.toString(),
                ADMOB_LANDSCAPE_REWARDED_VIDEO_ID to MY_TARGET_REWARDED_SLOT_ID.toString(),
                ADMOB_EXIT_NATIVE_ID to MY_TARGET_NATIVE_SLOT_ID.toString(),
                ADMOB_NATIVE_LOCATION_SEARCH_ID to MY_TARGET_NATIVE_LOCATION_SEARCH_ID.toString(),
                ADMOB_TEST_BANNER_ID to MY_TARGET_TEST_ADAPTIVE_BANNER_SLOT_ID.toString(),
                ADMOB_TEST_REWARDED_ID to MY_TARGET_TEST_REWARDED_SLOT_ID.toString(),
                ADMOB_TEST_NATIVE_ID to MY_TARGET_TEST_NATIVE_SLOT_ID.toString()
            )
        )
    }
}
