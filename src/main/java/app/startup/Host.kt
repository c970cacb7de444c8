/*
 * Process-wide singleton that brings the app up in two phases and then holds the shared
 * controllers. onApplicationCreated wires telemetry, edition, flags, storage, options,
 * notification plumbing and receivers synchronously. startLoading then runs a single HostLoadTask,
 * and onHostModelLoaded, given that finished task, starts the model, location, download, widget
 * and notification controllers. initWithModel must set model before onHostModelLoaded reads it.
 * Foreground count, screen state, orientation and uiMode are kept here and turned into signals or
 * listener calls only when they change.
 */
package app.startup

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Debug
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.activity.BaseCardFragment
import app.activity.BaseHostActivity
import app.ads.AdsInitializer
import app.android.ConfigurationExtensions
import app.android.DeviceUtils
import app.base2.AppServices
import app.bitmaps.BitmapLoadTask
import app.clock.ClockProvider
import v4.AppContext
import v4.Logger
import v4.Trace
import app.debug.MainFragment
import app.diagnostics.AppVersionLogger
import app.files.FileStorageStrategy
import app.flags.AppBuildInfo
import app.futures.WeatherNotificationController
import app.host.ActivityRegistry
import app.host.HostDebug
import app.log.CommentLogger
import app.log2.AppLogger
import app.startup2.AppModel
import app.startup2.HostLoadTask
import app.network.NetworkStore
import yo.lib.mp.model.options.Options
import app.options.NotificationOptions
import id.ContextPermissionChecker
import app.core.Action
import app.core.ActivityProvider
import app.core.Analytics
import app.core.AsyncResources
import app.core.Clock
import app.core.CrashReporter
import app.core.DebugFlags
import app.core.Log2
import app.core.LogFlags
import app.core.ReadyCallback
import app.rain.RainNotificationController
import app.resources2.IconIds
import app.search.StationSearch
import app.location4.WidgetSelectionController
import app.storage.LandscapeStorage2
import app.telemetry.Analytics as TelemetryAnalytics
import app.telemetry.CrashReporting
import app.valrefen.ValreFenNotificationController
import app.time.TimeUtils
import app.time.Timer
import app.util2.AppInitializer
import text.CharClass
import app.main.YoWindow
import app.widget.WidgetHost
import androidx.work.WorkManager
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.squareup.picasso.Picasso
import ongoing.notification.NotificationController
import rs.lib.android.billing.IAndroidBillingService
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.Task2
import sound.ambient.AlarmController
import yo.activity.MainActivity
import yo.alarm.lib.AlarmService
import yo.alarm.lib.AlarmStateManager
import yo.app.R
import yo.host.YoWindowApplication
import yo.host.service.OngoingNotificationService
import yo.host.service.OngoingNotificationServiceController
import yo.host.worker.HostWorkers
import yo.host.worker.RuConfigDownloadWorker
import yo.host.worker.WeatherDownloadWorksController
import yo.lib.mp.model.Edition
import yo.lib.mp.model.Store
import yo.lib.mp.model.Version
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.lib.mp.model.ad.YoAdvertisingAccess
import yo.lib.mp.model.landscape.AndroidRandomLandscapeController
import yo.lib.mp.model.landscape.LandscapeFileRepository
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LoadShowcaseTask
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier
import yo.lib.mp.model.landscape.saf.LandscapeSafRepository
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.location.GeoLocationMonitor
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.storage.YoStorage
import yo.notification.rain.WeatherUpdateWorker
import yo.wallpaper.WallpaperController

object Host {
    @JvmField
    var isDebugBuild: Boolean = false
    /**
     * Both tracing switches are compile-time false, so the method-tracing blocks they guard never
     * run; traceMethods wraps application creation and traceStartup wraps onHostModelLoaded.
     */
    private const val traceMethods: Boolean = false
    private const val traceStartup: Boolean = false
    /**
     * Assigned in onApplicationCreated; until then the instance getter fails its check with
     * IllegalStateException.
     */
    private var ourInstance: Host? = null
    /**
     * Set as the very first step of onApplicationCreated, so initialized2 reads true even when the
     * startup check later aborts initApp.
     */
    private var initialized = false
    /**
     * Taken in onApplicationCreated and subtracted at the end of initApp to log how many
     * milliseconds synchronous startup took.
     */
    private var startTime: Long = 0
    lateinit var analytics: Analytics
    lateinit var crashlytics: CrashReporter
    /**
     * Number of outstanding acquireForeground calls not yet matched by releaseForeground; isActive
     * is true while it is nonzero, so the two calls must be paired.
     */
    private var activeCount = 0
    /**
     * Created and registered as activity lifecycle callbacks in initApp; stays null before that.
     */
    var activityTracker: ActivityTracker? = null
        private set
    lateinit var applicationBackgroundMonitor: DownloadScheduler
    lateinit var weatherDownloadWorksController: WeatherDownloadWorksController
        private set
    private var downloadMonitor: DownloadMonitor? = null
    lateinit var filesPurgeController: ServerCachePurger
        private set
    lateinit var model: AppModel
    @JvmField
    var startupGate: AsyncResources = object : AsyncResources() {
        override fun isReady(): Boolean {
            return Host.isHostLoaded()
        }

        override fun whenReady(onReady: ReadyCallback) {
            Host.startLoading(onReady::run)
        }
    }
    /**
     * The one HostLoadTask for the process, created lazily by startLoading and not replaced
     * afterwards in this object.
     */
    private var initStartupTasks: HostLoadTask? = null
    @JvmField
    var platformFactory = ServiceFactory()
    private var advertisingHelper = NetworkStore()
    /**
     * Id of the geo-location service currently installed; the options listener compares against it
     * so the service is rebuilt only when the id really changes.
     */
    internal lateinit var geoLocationServiceId: String
    internal var timer: Timer? = null
    private var cacheController: AppCacheController? = null
    /**
     * Built on first access with application, so it must not be touched before
     * onApplicationCreated; the JVM name keeps the generated getter from clashing with
     * getMainController().
     */
    @get:JvmName("getMainControllerProperty") private val mainController: WidgetHost by lazy {
        WidgetHost(application)
    }
    lateinit var alarmController: AlarmController
        private set
    lateinit var localeController: LocaleController
    lateinit var widgetSelectionController: WidgetSelectionController
        private set
    /**
     * Last uiMode seen, captured in initApp and replaced only when the night-mode bit flips in
     * onConfigurationChanged.
     */
    private var uiMode = 0
    private var weatherNotificationController: WeatherNotificationController? = null
    lateinit var rainNotificationController: RainNotificationController
        private set
    lateinit var valreFenNotificationController: ValreFenNotificationController
        private set
    var notificationController: NotificationController? = null
        private set
    var ongoingNotificationController: OngoingNotificationServiceController? = null
        private set
    var lastExitTime = 0L
        private set

    internal lateinit var application: YoWindowApplication
    /**
     * Last known orientation; listeners are called only when a configuration change reports a
     * different value.
     */
    private var orientation: Int = 0
    /**
     * A HashSet, so adding the same listener twice registers it once.
     */
    private val orientationListeners = HashSet<OrientationListener>()
    /**
     * Non-null when checkStartupError rejected the runtime; in that case initApp was skipped
     * entirely.
     */
    var initException: kotlin.Exception? = null
        private set
    private var paused = false
    /**
     * On SCREEN_ON it asks DeviceUtils for the actual state and dispatches the matching signal
     * only if it differs from screenOn; on SCREEN_OFF it dispatches only when screenOn was true.
     * Two SCREEN_OFF broadcasts in a row therefore give one screenOffSignal.
     */
    private val screenStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (Intent.ACTION_SCREEN_ON == action) {
                val isScreenOn = DeviceUtils.isScreenOn(context)
                if (screenOn != isScreenOn) {
                    screenOn = isScreenOn
                    if (screenOn) {
                        screenOnSignal.dispatch()
                    } else {
                        screenOffSignal.dispatch()
                    }
                }
            } else {
                if (Intent.ACTION_SCREEN_OFF == action && screenOn) {
                    screenOn = false
                    screenOffSignal.dispatch()
                }
            }
        }
    }
    /**
     * Seeded from DeviceUtils in initApp and afterwards kept current by screenStateReceiver.
     */
    internal var screenOn = false

    val initialized2: Boolean
        get() = initialized

    @JvmStatic
    val instance: Host
        get() {
            val instance = ourInstance
            check(instance != null) { "ourInstance is null" }
            return instance
        }

    /**
     * Runs on every options change: below API 31 it first lets the ongoing notification controller
     * react, then recomputes the service id (debug override, else the monitor default). For
     * example, if the id was the default and DebugOptions now names another service, a new service
     * is created for that id and installed on the location monitor; if the id is unchanged nothing
     * is rebuilt.
     */
    private val geoLocationEventListener = ObjectEventListener<Any?> { _ ->
        if (Build.VERSION.SDK_INT < 31) {
            val ongoingNotificationController = ongoingNotificationController
            ongoingNotificationController?.onOptionsChanged()
        }
        val newLocationServiceId: String = DebugOptions.locationServiceId ?: GeoLocationMonitor.getDefaultGeoLocationServiceId()
        val id = geoLocationServiceId
        if (id != newLocationServiceId) {
            geoLocationServiceId = newLocationServiceId
            val manager = model.locationManager
            manager.geoLocationMonitor.setLocationService(platformFactory.createStorage(application, geoLocationServiceId))
        }
    }

    /**
     * Telemetry and crash reporting are installed first so later steps can report through them,
     * and the edition is configured before initApp reads YoModel.isFree and store. Workers are
     * scheduled even when the startup check fails; only initApp is skipped, with the failure kept
     * in initException.
     */
    fun onApplicationCreated(application: YoWindowApplication) {
        initialized = true
        ourInstance = this
        this.application = application
        DebugFlags.developerMode = false

        val analytics = platformFactory.createSystemPlugin()
        this.analytics = analytics
        TelemetryAnalytics.setAnalytics(this.analytics)

        // The object from createPlaceProvider becomes the crash reporter used by
        // CrashReporting.report throughout startup.
        val crashyticsService = platformFactory.createPlaceProvider()
        crashlytics = crashyticsService
        CrashReporting.setReporter(crashlytics)

        AppContext.init("yo.app", application)
        configureEdition()
        startTime = System.currentTimeMillis()
        if (traceMethods) {
            Debug.startMethodTracing("/sdcard/host_start.trace", 83886080)
        }

        HostWorkers.schedule(application)
        RuConfigDownloadWorker.scheduleIfDue()

        initException = checkStartupError()
        if (initException != null) {
            return
        }

        initApp()
    }

    @JvmField
    val screenOnSignal: EventDispatcher2 = EventDispatcher2()
    @JvmField
    val screenOffSignal: EventDispatcher2 = EventDispatcher2()

    /**
     * Dispatched by onConfigurationChanged after the widgets have been refreshed for a night-mode
     * flip.
     */
    @JvmField
    val nightModeSignal: EventDispatcher2 = EventDispatcher2()
    private val lifecycleSignal: EventDispatcher2 = EventDispatcher2()
    /**
     * Dispatched only on transitions of activeCount between 0 and 1; exposed to other code through
     * activeCountSignal2.
     */
    private val activeCountSignal: EventDispatcher2 = EventDispatcher2()

    private fun initAdvertising2() {
        // Only free editions go past this check.
        if (!YoModel.isFree) {
            return
        }
        Log2.info("initAdvertising()")

        val ads = YoModel.ad
        ads.consentController
        advertisingHelper.addNetwork("myTarget")
        ads.myTargetAdvertising = null

        advertisingHelper.addNetwork("yandex")
        ads.yandexAdvertising = null
        val access = YoAdvertisingAccess.INSTANCE
        advertisingHelper.selectPrimary()
        access.primaryAdvertising = null
        access.primaryAdvertising
        YoAdvertisingAccess.setAdvertising(null)

        ads.initToUseRussianNetwork()
        if (ads.toUseRussianNetwork) {
            checkNotNull(ads.myTargetAdvertising)
        }
        AdsInitializer.init()
        ActivityProvider.start()
        throw NullPointerException()
    }

    private fun enableOngoingNotifications() {
        OngoingNotificationService.logEnabled = true
    }

    /**
     * Sets edition, release flag and store before anything reads them; store is assigned twice and
     * the later value, Store.BETA, is what initApp sees, so betaMode ends up true. Billing setup
     * runs only for free editions.
     */
    private fun configureEdition() {
        val model = YoModel
        model.edition = Edition.UNLIMITED

        Version.RELEASE = true

        YoModel.store = Store.PLAY_STORE
        YoModel.store = Store.BETA

        model.landscapeManager.randomController = AndroidRandomLandscapeController(model.landscapeManager)
        if (YoModel.isFree) {
            ServiceProvider().init()
            model.setBillingService(null)

            if (YoModel.store != Store.APPBAZAR) {
                model.getBillingService() as IAndroidBillingService
            }
        }
    }

    /**
     * Locale handling goes first, then orientation listeners receive true for portrait. Night mode
     * is detected by comparing the stored uiMode's night bits with the new configuration: stored
     * UI_MODE_NIGHT_NO and a night configuration give false versus true, so the full new uiMode is
     * stored, all widget controllers are updated and nightModeSignal fires.
     */
    fun onConfigurationChanged(newConfig: Configuration) {
        Log2.debug("Host", "onConfigurationChanged")
        // localeController is lateinit and assigned in initApp, so a configuration change
        // delivered before initApp would throw UninitializedPropertyAccessException here.
        val localeController = localeController
        localeController.onConfigurationChanged(newConfig)
        val newOrientation = newConfig.orientation
        if (newOrientation != orientation) {
            orientation = newOrientation
            for (listener in orientationListeners) {
                listener.onOrientationChanged(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            }
        }

        val nightMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val isNightMode = ConfigurationExtensions.isNightMode(newConfig)
        if (nightMode != isNightMode) {
            Log2.debug("Host", "nightModeChanged: " + !nightMode)
            uiMode = newConfig.uiMode
            mainController.updateAllControllers()
            nightModeSignal.dispatch()
        }
    }

    /**
     * A fun interface so listeners can be passed as lambdas; the argument is true only for
     * ORIENTATION_PORTRAIT.
     */
    fun interface OrientationListener {
        fun onOrientationChanged(isPortrait: Boolean)
    }

    fun addOrientationListener(listener: OrientationListener) {
        orientationListeners.add(listener)
    }

    fun removeOrientationListener(listener: OrientationListener) {
        orientationListeners.remove(listener)
    }

    private fun initApp() {
        // Portrait is the fallback; if resources or their configuration are null, the problem is
        // reported and orientation and uiMode keep their defaults.
        orientation = Configuration.ORIENTATION_PORTRAIT
        application.resources?.let { res ->
            res.configuration?.let { conf ->
                orientation = conf.orientation
                this.uiMode = res.configuration.uiMode
            } ?: run {
                CrashReporting.report(IllegalStateException("myApplication.getResources().getConfiguration() is null"))
            }
        } ?: run {
            CrashReporting.report(IllegalStateException("myApplication.getResources() is null"))
        }
        // With RELEASE true and store BETA as configureEdition sets them, debugMode becomes false
        // and betaMode true.
        DebugFlags.debugMode = !Version.RELEASE
        DebugFlags.betaMode = YoModel.store == Store.BETA || !Version.RELEASE
        MainFragment.debugLogging = true
        BaseHostActivity.debugEnabled = !DebugFlags.developerMode
        BaseCardFragment.debug = !DebugFlags.developerMode
        YoWindow.logEnabledStatic = DebugFlags.developerMode
        WallpaperController.debug = true
        HostDebug.enabled = true
        AppLogger.enabled = true
        if (DebugFlags.debugMode) {
            configureReleaseFlags()
        }
        if (DebugFlags.betaMode) {
            LogFlags.enabled = true
        }
        AppServices.signInClientAccess = ActivityOverlayProvider()
        AppServices.dynamicLinks = LandscapeInfoProvider()
        AppServices.fileProviderAuthority = "yo.app.fileprovider"
        if (DebugFlags.betaMode) {
            val isSafAvailable = LandscapeStorage2.isSafAvailable()
            Log2.debug("Host", "init: using scoped storage $isSafAvailable")
        }
        YoStorage.landscapeStorageAccess = LandscapeStorage()
        LandscapeStorage2.strategy = FileStorageStrategy(application)
        LandscapeStorage2.policy = ContextPermissionChecker(application)
        LandscapeStorage2.storageAccess = YoStorage.landscapeStorage
        GeoLocationMonitor.TRACE = true
        CommentLogger.enabled = DebugFlags.debugMode || DebugFlags.developerMode
        if (DebugFlags.betaMode) {
            enableOngoingNotifications()
        }
        OngoingNotificationService.logEnabled = true
        LoadShowcaseTask.ourShowcaseIntroductionVersionCode = 644
        // Assigned here, after which onConfigurationChanged may safely read it.
        val controller = LocaleController()
        localeController = controller
        val options = Options()
        YoModel.options = options

        // The landscape repository is chosen once when options finish loading and again on every
        // major storage change, so both paths share updateLandscapeRepository.
        val optionsLoadTask = ExtraOptionsLoadTask(options)
        optionsLoadTask.onFinishSignal.listenOnce {
            updateLandscapeRepository()
        }

        options.loadTask = optionsLoadTask

        LandscapeStorageNotifier.INSTANCE.onMajorChange.add { _: Any? ->
            updateLandscapeRepository()
        }
        // Memory figures are integer megabytes: a maxMemory of 268435456 bytes prints as 256MB.
        // The message is only logged outside developer mode, with the CPU architecture appended.
        var msg = ("Host.onCreate(), manufacturer=" + Build.MANUFACTURER
                + ", model=" + Build.MODEL
                + ", Android: " + Build.VERSION.SDK_INT
                + ", total memory: " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + "MB"
                + ", memory consumed: " + Runtime.getRuntime().totalMemory() / (1024 * 1024) + "MB"
                + ", flavor: unlimitedBeta")

        if (!DebugFlags.developerMode) {
            msg += ", arch: " + System.getProperty("os.arch")
            Log2.info(msg)
        }

        AppServices.mapFactory = platformFactory.createMapFactory()

        val yRemoteConfig = YoRemoteConfig(platformFactory.createAlertProvider())
        YoModel.remoteConfig = (yRemoteConfig)
        activityTracker = ActivityTracker()
        // The tracker stays registered for the process lifetime; the ongoing notification
        // controller below subscribes to its state changes.
        application.registerActivityLifecycleCallbacks(activityTracker!!)
        // The notification controller and the ongoing service controller exist only when
        // notifications are available, so both properties stay null otherwise.
        if (YoModel.areNotificationsAvailable) {
            notificationController = NotificationController()

            val c = OngoingNotificationServiceController()
            AppServices.ongoingNotificationController = c
            activityTracker!!.stateChangedEvent.add { c.onActivityStateChanged() }
            ongoingNotificationController = c
        }

        // Registered before being published as applicationBackgroundMonitor, so readers never see
        // an unregistered scheduler.
        val monitor = DownloadScheduler()
        monitor.register()
        applicationBackgroundMonitor = monitor
        val applicationContext = application.applicationContext
        screenOn = DeviceUtils.isScreenOn(applicationContext)

        // Without trackScreenState no receiver is registered and screenOn keeps the value read
        // just above.
        if (AppBuildInfo.trackScreenState) {
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_SCREEN_ON)
            filter.addAction(Intent.ACTION_SCREEN_OFF)
            // Screen on and off are protected system broadcasts, so the receiver needs no export flag.
            application.registerReceiver(screenStateReceiver, filter)
        }

        // Packs action and label into a map sent under the given category; AlarmStateManager
        // reports its events through this.
        fun trackEvent(category: String, action: String, label: String) {
            val eventValues: MutableMap<String, String> = HashMap()
            eventValues["action"] = action
            eventValues["label"] = label
            TelemetryAnalytics.logEvent(category, eventValues)
        }
        AlarmService.debug = DebugFlags.debugMode

        AlarmStateManager.debug = DebugFlags.debugMode
        AlarmStateManager.eventTracker = { category, action, label ->
            trackEvent(category, action, label)
        }

        ActivityRegistry.setMainActivityClass(MainActivity::class.java)
        ClockProvider.setAuthority("yo.app.deskclock.provider")
        if (traceMethods){
            Debug.stopMethodTracing()
        }
        // The missing resource name is stored on AppContext, where onHostModelLoaded checks it to
        // decide whether a load error is thrown or swallowed.
        val failedResourceName = findFailedResourceName()
        if (failedResourceName != null) {
            AppContext.resourceLoadError = failedResourceName
            Log2.debug("Host", "init: failedToLoadResources!")
        }
        val builder = Picasso.Builder(application)
        // Initialization and null-pointer failures while building the Picasso singleton are
        // reported instead of aborting startup.
        try {
            Picasso.setSingletonInstance(builder.build())
        } catch (err: ExceptionInInitializerError) {
            CrashReporting.report(err)
        } catch (e: NullPointerException) {
            CrashReporting.report(e)
        }

        Log2.info("Host.init(), ms=" + (System.currentTimeMillis() - startTime))
    }

    /**
     * Verifies that float NaN behaves as NaN; on a conforming runtime Float.NaN.isNaN() is true,
     * so it returns null and startup continues.
     */
    private fun checkStartupError(): kotlin.Exception? {
        val NaN = Float.NaN
        if (!NaN.isNaN()) {
            return RuntimeException("NaN test failed")
        }
        return null
    }

    /**
     * Probes required resources in a fixed order and returns the label of the first one that is
     * missing. reason is updated before each probe, so an exception maps to the resource being
     * probed: if loading IconIds.icon16 throws, the result is "weatherIcon". Returns null when
     * every drawable and the raw atlas are found.
     */
    private fun findFailedResourceName(): String? {
        var reason = "settings"
        var drawable: Drawable? = null
        try {
            val resources = application
            if (ContextCompat.getDrawable(resources, R.drawable.ic_settings_grey600_24dp) == null) {
                return "settings"
            }

            reason = "ic_yowindow"
            if (ContextCompat.getDrawable(resources, IconIds.icon01) == null) {
                return reason
            }

            reason = "weatherIcon"
            if (ContextCompat.getDrawable(resources, IconIds.icon16) == null) {
                return reason
            }

            reason = "temperatureIcon"
            drawable = ContextCompat.getDrawable(resources, R.drawable.t0)
        } catch (e: kotlin.Exception) {
            return reason
        }
        if (drawable == null) {
            return "temperatureIcon"
        }

        // getIdentifier returns 0 when no raw resource has that name, which is reported as
        // "uiAtlas".
        val rawResourceId = context.resources.getIdentifier("xhdpi_ui_bin", "raw", context.packageName)
        if (rawResourceId == 0) {
            return "uiAtlas"
        }
        return null
    }

    private fun initDebugModel() {
        val model = YoModel
    }

    private fun runDebugInit() {
        initDebugModel()
    }

    /**
     * Logs the token on success; a failure is logged as a warning except on emulators.
     */
    private fun onFirebaseToken(task: Task<*>) {
        if (task.isSuccessful) {
            val token = task.result as String?
            Log2.info("Firebase token: $token")
        } else {
            if (!DeviceUtils.isEmulator()) {
                Log2.warn("Firebase.getInstanceId failed")
            }
        }
    }

    private fun configureReleaseFlags() {
        DebugFlags.verboseMode = false
        Logger.debugEnabled = false
        Logger.verboseEnabled = false
        YoRemoteConfig.DEBUG_NO_CACHE = false
        Logger.releaseMode = true
    }

    /**
     * The file repository is installed first and replaced with the SAF repository only when the
     * landscape storage is initialized; the log line states which one is active.
     */
    internal fun updateLandscapeRepository() {
        val model = YoModel
        model.landscapeDiskRepository = LandscapeFileRepository()
        var result = "FILES"
        if (YoStorage.landscapeStorage.isInitialized()) {
            model.landscapeDiskRepository = LandscapeSafRepository()
            result = "SAF"
        }
        Log2.debug("AuthorLandscape", "landscape disk repo set to " + result)
    }

    /**
     * When loading failed, it throws unless findFailedResourceName had already recorded a resource
     * error, in which case it returns without starting any controllers.
     */
    internal fun onHostModelLoaded(task: Task2) {
        val loadTask = task as HostLoadTask
        val error = loadTask.error
        if (error != null) {
            if (AppContext.resourceLoadError == null) {
                throw IllegalStateException(error.toString())
            }
            return
        }

        Log2.info("Host.onLoad(), launchCount=" + GeneralSettings.activitySessionCount + ", this=" + this)
        AppInitializer.checkThread()

        if (traceStartup) {
            Debug.startMethodTracing("/sdcard/host_start.trace", 83886080)
        }

        val loadTime = System.currentTimeMillis()

        TimeUtils.setGmtCorrectionMinutes(GeneralOptions.gmtCorrectionMinutes.toLong())
        val installVersionCode = AppBuildInfo.versionCode
        // previous app version code
        val lastVersionCode = GeneralSettings.lastVersionCode

        // Example: install code 700 with a stored 650 stores 700 and resets the remote config
        // download timestamp; a stored -1 stores the new code without the reset; an install code
        // of -1 changes nothing.
        if (installVersionCode != -1L && installVersionCode != lastVersionCode.toLong()) {
            GeneralSettings.lastVersionCode = installVersionCode.toInt()
            if (lastVersionCode != -1) {
                YoRemoteConfig.resetLastDownloadAttemptTimestamp()
            }
        }

        if (DebugFlags.debugMode) {
            AppVersionLogger.log(application)
        }

        if (DebugFlags.debugMode) {
            if (YoModel.store != Store.HUAWEI) {
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    onFirebaseToken(
                        task
                    )
                }
            }
        }

        // A failure while reading or formatting the subscription state is reported instead of
        // stopping the rest of the load.
        try {
            val str =
                CharClass.format(YoModel.licenseManager.isSubscriptionPowered)
            TelemetryAnalytics.setUserProperty("subscription_powered", str)
        } catch (error: kotlin.Exception) {
            CrashReporting.report(error)
        }

        // Constant false, so the native bitmap decoder is always preferred.
        val isNativeCrashDevice = false
        Log2.info("isNativeCrashDevice=$isNativeCrashDevice")
        BitmapLoadTask.preferNativeDecoder = !isNativeCrashDevice
        LandscapeInfoCollection.get("com.yowindow.station").manifest.coverId = "station_promo_512"
        LandscapeInfoCollection.get("com.yowindow.ocean").manifest.coverId = "ocean_promo_512"
        val downloadMonitor = DownloadMonitor()
        downloadMonitor.start()
        Host.downloadMonitor = downloadMonitor

        val manager = model.locationManager
        filesPurgeController = ServerCachePurger()

        YoModel.options.onChange.addListener(geoLocationEventListener)

        // After each finished options save, saveCompletedListener creates a new
        // UpdateTimerStarter.
        YoModel.saveWatcher.onOptionsSaveFinish.listen(saveCompletedListener)
        YoModel.saveWatcher.start()

        // Same choice as in geoLocationEventListener: a debug override if set, otherwise the
        // monitor default, recorded so later option changes can be compared against it.
        val locationServiceId: String = DebugOptions.locationServiceId ?: GeoLocationMonitor.getDefaultGeoLocationServiceId()
        geoLocationServiceId = locationServiceId
        val geoLocationService = platformFactory.createStorage(application, geoLocationServiceId)
        manager.geoLocationMonitor.setLocationService(geoLocationService)

        // Counted as displayed only when notifications are on, the temperature notification is on
        // and the system allows notifications for the app.
        val isNotificationDisplayed = (NotificationOptions.isEnable
                && NotificationOptions.temperature.isEnabled
                && NotificationManagerCompat.from(AppContext.get().context).areNotificationsEnabled())

        val eventValues: MutableMap<String, Any> = HashMap()
        eventValues["displayed"] = CharClass.format(isNotificationDisplayed)
        TelemetryAnalytics.logEvent("temperature_notification", eventValues)

        manager.selectLocation("#home", true)
        weatherDownloadWorksController = WeatherDownloadWorksController()

        // Free editions additionally link the license manager to the billing model before the
        // model is prepared.
        YoModel.start()
        if (YoModel.isFree) {
            YoModel.licenseManager.billingModel = YoModel.billingModel
        }
        model.prepare()

        if (DebugFlags.developerMode) {
            runDebugInit()
        }

        widgetSelectionController = WidgetSelectionController()
        // mainController is constructed here at the latest, through its lazy delegate.
        mainController.start()
        weatherDownloadWorksController.start()
        val controller = AppCacheController()
        controller.showHomeRadarNotification()
        cacheController = controller

        // Each notification controller is always created so the properties are set, but started
        // only when notifications are not disabled; when they are disabled, the rain and
        // temperature-change background work is cancelled instead.
        val notificationController = WeatherNotificationController(application)
        if (!Trace.notificationsDisabled) {
            notificationController.start()
        }
        weatherNotificationController = notificationController
        alarmController = AlarmController()

        rainNotificationController = RainNotificationController(application)
        if (Trace.notificationsDisabled) {
            WeatherUpdateWorker.cancel(application)
        } else {
            rainNotificationController.start()
        }

        valreFenNotificationController = ValreFenNotificationController(application)
        if (Trace.notificationsDisabled) {
            WorkManager.getInstance(application).cancelUniqueWork("temperature_change_check")
        } else {
            valreFenNotificationController.start()
        }

        // The billing job controller is created from a callback scheduled on the shared Clock
        // rather than inline.
        Clock.getInstance().schedule {
            val controller = BillingJobController()
            controller.onServiceScheduled()
        }

        if (traceStartup) {
            Debug.stopMethodTracing()
        }

        initAdvertising2()
    }

    /**
     * Each invocation builds a new UpdateTimerStarter.
     */
    private val saveCompletedListener: () -> Unit =
        { UpdateTimerStarter() }

    /**
     * Always null.
     */
    val stationSearchController: StationSearch.Controller?
        get() = null

    fun getMainController(): WidgetHost {
        return mainController
    }

    /**
     * Must run before onHostModelLoaded, which reads model.locationManager and calls
     * model.prepare.
     */
    fun initWithModel(value: AppModel) {
        Log2.info("Host.init(), model=$value")
        model = value
        Log2.info("Host.init(), myModel=" + model + ", this=" + this)
    }

    /**
     * False both before startLoading has created the task and while it is still running.
     */
    fun isHostLoaded(): Boolean {
        val task: Task2? = initStartupTasks
        return task != null && task.isFinished
    }

    /**
     * Must be called on the thread AppInitializer expects. The first call creates, wires and
     * starts the task. A finished task runs onReady synchronously; otherwise onReady is queued
     * once on the finish signal. Two calls before completion share one task and both callbacks are
     * queued.
     */
    fun startLoading(onReady: Action?): HostLoadTask {
        AppInitializer.checkThread()
        var task = initStartupTasks
        if (task == null) {
            task = HostLoadTask()
            initStartupTasks = task
            task.onFinishCallback = TaskFinishListener()
            task.start()
        }
        if (task.isFinished) {
            onReady?.run()
            return task
        }
        if (onReady != null) {
            task.onFinishSignal.addOnce(RunnableTaskAction(onReady::run))
        }
        if (!task.isStarted) {
            task.start()
        }
        return task
    }

    val isActive: Boolean
        get() = activeCount != 0

    /**
     * Optionally stamps the exit time, then decrements; only the step from 1 to 0 dispatches
     * activeCountSignal, so a count going from 2 to 1 stays silent.
     */
    fun releaseForeground(recordExit: Boolean) {
        if (recordExit) {
            lastExitTime = TimeUtils.now()
        }
        activeCount -= 1
        if (activeCount == 0) {
            activeCountSignal.dispatch()
        }
    }

    /**
     * Only the step from 0 to 1 dispatches activeCountSignal.
     */
    fun acquireForeground() {
        activeCount += 1
        if (activeCount == 1) {
            activeCountSignal.dispatch()
        }
    }

    val isPaused: Boolean
        get() = paused

    /**
     * Returns early when not paused; this flag is the only state that pause and resume change.
     */
    fun resume() {
        if (!paused) {
            return
        }
        paused = false
    }

    fun pause() {
        if (paused) {
            return
        }
        paused = true
    }

    /**
     * Backed by the lateinit application, so it throws if read before onApplicationCreated.
     */
    val context: Context
        get() = application

    val activeCountSignal2: EventDispatcher2
        get() = activeCountSignal
}
