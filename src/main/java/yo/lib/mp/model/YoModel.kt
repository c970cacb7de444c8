/*
 * Holds the app-wide model as a singleton: the shared managers and repositories, the current
 * edition and store, server naming, and feature switches derived from the store and build type.
 * LoadTask is the startup sequence. It runs the selected sub-loads and then a final callback that
 * reads landscape data, handles a first launch, sets up networking and configures the servers.
 * When the task finishes it clears the shared loadTask, and buildAsyncAccess relies on that to
 * decide whether there is anything to wait for. start() is a separate step that starts the
 * managers; billing takes part only after setBillingService has created the controller.
 */
package yo.lib.mp.model

import app.flags.AppBuildInfo
import app.flags.KeyValueStore
import billing.BillingService
import app.telemetry.Analytics
import app.telemetry.Preferences
import app.units.UnitSystems


import app.core.DebugFlags
import app.core.Log2
import app.core.TaskWaiter

import i18n.Strings

import rs.lib.mp.task.CallbackTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent

import random.RandomSource

import yo.lib.mp.model.appdata.AppdataRepository
import yo.lib.mp.model.billing.BillingController
import yo.lib.mp.model.billing.BillingModel
import yo.lib.mp.model.landscape.LandscapeDiskRepository
import yo.lib.mp.model.landscape.LandscapeFileRepository
import yo.lib.mp.model.landscape.LandscapeRepository
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.Options
import yo.lib.mp.model.radar.YoRadar
import yo.lib.mp.model.server.YoServer
import yo.lib.mp.model.weather.MomentWeather

object YoModel {
    const val BETA_SERVER_NAME = "beta"
    const val SERVER_NAME1 = "android1"
    const val SERVER_NAME2 = "android2"
    const val SERVER_NAME3 = "android3"
    const val SERVER_NAME4 = "android4"
    const val LOCATION_BETA_SERVER_NAME = "beta-location"
    const val LOCATION_SERVER_NAME1 = "location1"
    const val LOCATION_SERVER_NAME2 = "location2"

    const val ORIGINAL_ROOT_DOMAIN = "weatherhost.example"

    const val SERVER_CLIENT_ID = "android"

    const val CURRENT_WEATHER_PRELOAD_TIMEOUT: Long = 2000

    @JvmField
    var debugSeasonId: String? = null

    lateinit var options: Options

    /**
     * Created eagerly, and set back to null by LoadTask.doAfterFinish, so a null value means
     * loading has already completed.
     */
    var loadTask: LoadTask? = LoadTask()
    @JvmStatic
    val settings = KeyValueStore
    var landscapeDiskRepository: LandscapeDiskRepository = LandscapeFileRepository()
    /**
     * Starts with a no-op preferences backend; rootDomain reads "root_domain" from whichever
     * instance is assigned here.
     */
    @JvmField
    var remoteConfig: YoRemoteConfig = YoRemoteConfig(Preferences.NoopPreferences())
    val locationManager = LocationManager()
    val landscapeManager = LandscapeManager()
    val licenseManager = LicenseManager()
    @JvmField
    val landscapeRepo = LandscapeRepository()
    val showcaseRepo = LandscapeShowcaseRepository()
    val appdataRepo = AppdataRepository()
    val weatherResponseMonitor = WeatherResponseMonitor()
    val saveWatcher = YoModelSaveWatcher()
    @JvmField
    val billingModel = BillingModel()
    private var billingService: BillingService? = null
    var billingController: BillingController? = null
    val radar = YoRadar()
    @JvmField
    val ad = YoAdvertising()
    var edition: yo.lib.mp.model.Edition = yo.lib.mp.model.Edition.FREE
        set(value) {
            // Returning early on an unchanged edition means licenseManager.updateUnlimited runs
            // only on a real change.
            if (field == value) return
            field = value
            licenseManager.updateUnlimited()
        }
    @JvmField
    var store: Store = Store.PLAY_STORE
    @JvmField
    var debugWeather: MomentWeather = MomentWeather()

    // Always null; billing goes through billingController.
    fun getBillingService(): BillingService? {
        return null
    }

    /**
     * Its flags are read only in doInit, so a caller must set them before the task starts to skip
     * a stage.
     */
    class LoadTask : CompositeTask() {
        var isLocale: Boolean = true
        var isOptions = true
        var isLocations = true
        var isLandscapes: Boolean = true
        var isRemoteConfig: Boolean = true

        /**
         * Clearing the shared reference lets later buildAsyncAccess calls see loading as done.
         */
        override fun doAfterFinish() {
            loadTask = null
        }

        override fun doFinish(event: TaskEvent) {
            super.doFinish(event)
            // This runs after super.doFinish, so the user origin is updated once the composite has
            // finished.
            licenseManager.updateUserOrigin()
        }

        override fun doInit() {
            Log2.info("LoadTask.doInit()")

            // The load is not cancellable once initialised.
            isCancellable = false
            // The billing model is handed to licenseManager only while the edition is FREE at init
            // time.
            if (isFree) {
                licenseManager.billingModel = billingModel
            }
            add(CallbackTask {
                Log2.info("launchCount=" + settings.getLong("launchCount"))
            }, false, "successive")

            if (isLocations) addOrNot(locationManager.loadTask, true)
            if (isLandscapes) addOrNot(landscapeRepo.loadTask)
            if (isLocale) addOrNot(Strings.loadTask as rs.lib.mp.task.Task2?, true)
            if (isOptions) {
                // Options is created here on demand, so every later use of options in this task
                // depends on isOptions having been true or on options being set beforehand.
                if (!YoModel::options.isInitialized) options = Options()
                addOrNot(options.loadTask)
            }
            if (isRemoteConfig) {
                add(RemoteConfigLoadTask(YoModelHelper.remoteConfigDefaultsXmlLocator), true)
            }
            // Added last, so it runs after the sub-loads above that were added.
            add(CallbackTask {
                if (isLandscapes) {
                    landscapeManager.readJson()
                }
                val installVersion = GeneralOptions.installVersion
                // A null install version marks a first launch; handleFirstLaunch stores the
                // current version, so later launches skip this branch.
                if (installVersion == null) {
                    handleFirstLaunch()
                }

                // Networking initialization
                YoModelHelper.initNetworking()
                // initNetworking runs before the servers are configured, so the shared HTTP client
                // is replaced before server setup.
                initYoServers()

                val buildId = "2.31.3"
                // In a restricted build with saveAuthoredLandscapeToFilesFirst, this overwrites
                // the "build" param that initYoServers just set with the literal buildId.
                if (AppBuildInfo.isRestrictedBuild() && DebugFlags.saveAuthoredLandscapeToFilesFirst) {
                    DebugFlags.isMobileTest = true
                    val yoServerParams = YoServer.params
                    yoServerParams.put("client", SERVER_CLIENT_ID)
                    yoServerParams.put("build", buildId)
                    Log2.info("params.client=" + yoServerParams.get("client"))
                }
            }, false, "successive")
        }

        private fun firstLaunchInitUnitSystem() {
            val defaultUnitSystemId = UnitSystems.detectDefaultId()
            UnitSystems.setCurrent(defaultUnitSystemId)
            // Reads options, so options must already be initialized; otherwise the lateinit access
            // throws UninitializedPropertyAccessException.
            options.invalidate()
        }

        private fun handleFirstLaunch() {
            val version = AppBuildInfo.getVersion()
            GeneralOptions.installVersion = version

            firstLaunchInitUnitSystem()

            Analytics.instance.logEvent("host_first_launch", null)
        }
    }

    /**
     * The returned TaskWaiter waits on the shared load task, or on nothing if the task has already
     * finished.
     */
    @JvmStatic
    fun buildAsyncAccess(): TaskWaiter {
        val loadTaskCompositeTask = CompositeTask()
        loadTaskCompositeTask.addOrNot(YoModel.loadTask)
        return TaskWaiter(loadTaskCompositeTask)
    }

    @JvmStatic
    val rootDomain: String
        get() {
            // Precedence is: user root domain, then server root domain, then remote config
            // "root_domain", then ORIGINAL_ROOT_DOMAIN. For example, with no user domain and a
            // server domain equal to ORIGINAL_ROOT_DOMAIN, the server value is dropped and remote
            // config decides.
            var serverRootDomain = GeneralSettings.serverRootDomain
            val originalRootDomain = ORIGINAL_ROOT_DOMAIN
            if (serverRootDomain == originalRootDomain) {
                serverRootDomain = null
            }
            val settingsRootDomain = GeneralSettings.userRootDomain
            var rootDomain: String? = null;
            if (settingsRootDomain != null) {
                rootDomain = settingsRootDomain
            }
            if (rootDomain == null) {
                if (serverRootDomain != null) {
                    rootDomain = serverRootDomain
                } else {
                    rootDomain = remoteConfig.getString("root_domain")
                    if (rootDomain == null) {
                        rootDomain = originalRootDomain
                    }
                }
            }
            return rootDomain
        }

    @JvmStatic
    val isAlarmClockSupported: Boolean
        get() {
            // Most feature switches below return false for isSberDevice and for restricted builds,
            // and some also exclude particular Store values.
            if (AppBuildInfo.isRestrictedBuild()) return false
            return true
        }

    @JvmStatic
    val isFree: Boolean
        get() = edition == Edition.FREE

    @JvmStatic
    val isLandscapeLockingEnabled: Boolean
        get() = !isSberDevice && store != Store.RUSTORE_TV && !AppBuildInfo.isRestrictedBuild()

    @JvmStatic
    val isSaleAvailable: Boolean
        get() {
            if (isSberDevice) return false
            return !AppBuildInfo.isRestrictedBuild() && store != Store.APPBAZAR
        }

    @JvmStatic
    val isAdsAvailable: Boolean
        get() {
            if (isSberDevice) return false
            return !AppBuildInfo.isRestrictedBuild()
        }

    @JvmStatic
    val isWallpaperAvailable: Boolean
        get() {
            if (isSberDevice) return false
            if (AppBuildInfo.isRestrictedBuild()) return false
            return store != Store.AMAZON
        }

    @JvmStatic
    val isDaydreamAvailable: Boolean
        get() {
            if (isSberDevice) return false
            if (AppBuildInfo.isRestrictedBuild()) return false
            return store != Store.AMAZON
        }

    @JvmStatic
    val areWidgetsAvailable: Boolean
        get() {
            if (isSberDevice) return false
            if (AppBuildInfo.isRestrictedBuild()) return false
            return store != Store.AMAZON
        }

    @JvmStatic
    val areNotificationsAvailable: Boolean
        get() {
            if (isSberDevice) return false
            return !AppBuildInfo.isRestrictedBuild()
        }

    @JvmStatic
    val isMapAvailable: Boolean
        get() {
            if (isSberDevice) return false
            if (AppBuildInfo.isRestrictedBuild()) return false
            return store != Store.AMAZON
        }

    @JvmStatic
    val isUserAuthAvailable: Boolean
        get() {
            if (isSberDevice) return false
            return !AppBuildInfo.isRestrictedBuild()
        }

    @JvmStatic
    val isEmailAvailable: Boolean
        get() {
            if (isSberDevice) return false
            return !AppBuildInfo.isEmailRestrictedBuild()
        }

    val isRustore: Boolean
        get() = store == Store.RUSTORE || store == Store.RUSTORE_TV

    val isSberDevice: Boolean
        get() = store == Store.SBER || store == Store.SBER_PORTAL


    @JvmStatic
    val isRateAvailable: Boolean
        get() {
            if (isSberDevice) return false
            return true
        }

    @JvmStatic
    val isAuthorLandscapesSupported: Boolean
        get() {
            if (isSberDevice) return false
            return true
        }

    @JvmStatic
    val isShareAvailable: Boolean
        get() {
            if (isSberDevice) return false
            return !AppBuildInfo.isRestrictedBuild()
        }

    val isRussianStore: Boolean
        get() = isRustore || store == Store.RUMARKET || store == Store.NASHSTORE ||
                store == Store.APPBAZAR || isSberDevice

    @JvmStatic
    val isAppUpdateAvailable: Boolean
        get() = store == Store.PLAY_STORE || store == Store.HUAWEI || isRustore

    @JvmStatic
    val isParallaxAvailable: Boolean
        get() = !isSberDevice

    @JvmStatic
    val toForceFullScreenActivities: Boolean
        get() {
            return isSberDevice
        }

    @JvmStatic
    val SAVE_AUTHORED_LANDSCAPE_TO_FILES_FIRST: Boolean
        get() = DebugFlags.saveAuthoredLandscapeToFilesFirst

    @JvmStatic
    val toAvoidStoreLinking: Boolean
        get() = isSberDevice || store == Store.APPLAND

    private fun randomiseLocationServerName(): String {
        return if (RandomSource.nextDouble() < 0.5) LOCATION_SERVER_NAME1 else LOCATION_SERVER_NAME2
    }

    private fun randomiseYoServerName(): String {
        val d = RandomSource.nextDouble()
        // The value d is split into quarter bands, so d = 0.3 gives SERVER_NAME3 and d = 0.8 gives
        // SERVER_NAME1.
        return when {
            d < 0.25 -> SERVER_NAME2
            d < 0.5 -> SERVER_NAME3
            d < 0.75 -> SERVER_NAME4
            else -> SERVER_NAME1
        }
    }

    /**
     * billingController is started only if setBillingService has already created it.
     */
    @JvmStatic
    fun start() {
        locationManager.start()
        landscapeManager.start()
        landscapeRepo.start()
        billingController?.start()
        weatherResponseMonitor.start()
        licenseManager.start()
        remoteConfig.start()
    }

    /**
     * Later rules override earlier ones: a random name, then the beta name, then the
     * restricted-build test name "mobile1" with client "tester", and finally
     * DebugOptions.yoServerName in beta builds.
     */
    fun initYoServers() {
        var clientId = GeneralSettings.clientId ?: ""
        var serverName = randomiseYoServerName()
        if (DebugFlags.isBeta) {
            serverName = BETA_SERVER_NAME
        }
        if (AppBuildInfo.isRestrictedBuild() && DebugFlags.saveAuthoredLandscapeToFilesFirst) {
            serverName = "mobile1"
            clientId = "tester"
        }
        if (DebugFlags.isBeta) {
            val beta = DebugOptions.yoServerName
            if (beta != null) {
                serverName = beta
            }
        }

        YoServer.instantiate(serverName, clientId)
        YoServer.version = 4
        val yoServerParams = YoServer.params
        yoServerParams.put("client", SERVER_CLIENT_ID)
        yoServerParams.put("build", AppBuildInfo.getBuildId())
        // A Huawei store adds an "hms" key with a null value.
        if (store == Store.HUAWEI) {
            yoServerParams.put("hms", null)
        }
        // Takes a map of the params as they stand at this point.
        LandscapeServer.defaultParams = yoServerParams.toMap()

        var locationServerName = randomiseLocationServerName()
        // Beta builds use the beta location server unless saveAuthoredLandscapeToFilesFirst is
        // set; then the random choice stays.
        if (DebugFlags.isBeta) {
            if (!DebugFlags.saveAuthoredLandscapeToFilesFirst) {
                locationServerName = LOCATION_BETA_SERVER_NAME
            }
        }

        YoServer.locationServerName = locationServerName
    }

    /**
     * Throws IllegalStateException if setBillingService has not run yet.
     */
    fun requireBillingController(): BillingController {
        return checkNotNull(billingController)
    }

    fun setBillingService(value: BillingService?) {
        checkNotNull(value)
        // The controller can be created only once; a second call, or a null service, throws
        // IllegalStateException.
        check(billingController == null)
        billingController = BillingController(value)
    }

    /**
     * Holds 43 language codes, with "en" first.
     */
    @JvmField
    val SUPPORTED_LANGUAGES = arrayOf(
        "en",
        "es",
        "ar",
        "fa",
        "bg",
        "id",
        "bs",
        "ca",
        "et",
        "eu",
        "nl",
        "de",
        "sk",
        "cs",
        "da",
        "fr",
        "pl",
        "hu",
        "sv",
        "it",
        "no",
        "tr",
        "hr",
        "sr",
        "mk",
        "sl",
        "ru",
        "uk",
        "ro",
        "pt",
        "fi",
        "sq",
        "lv",
        "el",
        "ja",
        "ko",
        "chs",
        "cht",
        "vi",
        "be",
        "he",
        "hy",
        "uz"
    )

}
