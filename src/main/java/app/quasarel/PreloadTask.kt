/*
 * Runs the startup preload as a chain of child tasks on top of StartupController. An idle wait
 * ends after three main-thread passes; if it succeeded, audio is set up and the host starts
 * loading, and when loading reports back the GL surface view is built and attached, a post-splash
 * ad may be queued, and the host is marked loaded. A separate child task stays open until the
 * renderer reports its surface, which hands the GL thread controller to the window and runs
 * initialize(). Location auto-detection, with an optional first permission prompt, is also built
 * here when requested.
 */
package app.quasarel

import android.opengl.GLSurfaceView
import android.widget.RelativeLayout
import app.android.DeviceInfo
import app.android.DeviceUtils
import app.core.ActivityProvider
import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import app.debug.NotificationIntents
import app.download.NetworkMonitor
import app.flags.AppBuildInfo
import app.landscape6.LandscapeGlRenderer
import app.main.StartupController
import permissions.PermissionUtils
import f5.AndroidSoundManager
import app.startup.Host
import app.startup2.AppModel
import app.telemetry.Analytics
import app.theme.App
import screen.host.GlSurfaceStage
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings

class PreloadTask(private val window: QuasaRelBase) : StartupController(window) {
    /**
     * Held open while the host loads and marked done at the end of finishPreload.
     */
    private lateinit var hostLoadedTask: rs.lib.mp.task.NoOpTask
    /**
     * Open while waiting for the first surface callback and cleared to null once finished, so null
     * at callback time marks a repeat call.
     */
    private var surfaceCreatedTask: rs.lib.mp.task.Task2? = null
    /**
     * Assigned only when the permission prompt is shown; being lateinit, reading it otherwise
     * throws.
     */
    private lateinit var firstLocationPermissionTask: rs.lib.mp.task.NoOpTask
    /**
     * Assigned in createSurface; createStage and the surface listener need it set first.
     */
    lateinit var glSurfaceView: LandscapeGlRenderer
    private val surfaceCreatedListener = object : rs.lib.mp.event.ObjectEventListener<Any> {
        override fun onEvent(e: Any) {
            // Unsubscribes at once so only the first surface callback triggers setup.
            glSurfaceView.onSurfaceCreated.remove(this)
            Log2.logInfo("win.preload.onGLSurfaceCreated(), threadController=${glSurfaceView.threadController}")
            Log2.logInfo(DeviceInfo.getDeviceSummary())
            // The window receives the renderer's thread controller before initialize() runs.
            window.glThreadController = glSurfaceView.threadController
            initialize()
            // Completing the surface task is posted to the main thread rather than done inside the
            // event callback.
            Clock.mainThreadInstance().post {
                if (surfaceCreatedTask == null) {
                    Log2.logSevere("onGLSurfaceCreated() called for the second time")
                    return@post
                }
                if (isCancelled) {
                    return@post
                }
                surfaceCreatedTask?.done()
                surfaceCreatedTask = null

            }

        }
    }

    init {
        name = "MainActivity.preload task"
    }

    override fun doFinish(e: rs.lib.mp.task.TaskEvent) {
        super.doFinish(e)
        // The isInitialized check avoids a lateinit access error when the task finishes before
        // createSurface ran.
        if (this::glSurfaceView.isInitialized) {
            glSurfaceView.onSurfaceCreated.remove(surfaceCreatedListener)
        }
    }

    override fun doInit() {
        super.doInit()
        // The idle wait is the first child; afterIdleWait continues only when it succeeded.
        val idleWaitTask = rs.lib.mp.task.NoOpTask()
        idleWaitTask.setOnFinishCallbackFun(::afterIdleWait)
        add(idleWaitTask)

        // Lets the main thread run a few passes before the idle wait ends
        Clock.mainThreadInstance().invokeLater {
            Clock.mainThreadInstance().invokeLater {
                Clock.mainThreadInstance().invokeLater {
                    // A cancel during the three passes leaves the idle wait unfinished.
                    if (isCancelled) return@invokeLater
                    idleWaitTask.done()
                }
            }
        }

    }

    override fun createStage(clientItem: String): App {
        // Reads glSurfaceView, so this is valid only after createSurface.
        return GlSurfaceStage(window, glSurfaceView, clientItem)
    }

    override fun createLocationTask(): rs.lib.mp.task.Task2? {
        Analytics.logEvent("create_location_autodetect_task", null)

        val context = ActivityProvider.getContext()
        val model = YoModel

        val locationManager = model.locationManager

        val locationEnabled = DeviceUtils.isLocationEnabled2(context)

        // Returns null, adding no task, unless the location service is enabled and device location
        // is on.
        if (locationManager.geoLocationMonitor.locationService.isEnabled && locationEnabled) {
            Analytics.logEvent("location_detection_available", null)
            val composite = rs.lib.mp.task.CompositeTask()
            composite.name = "GeoLocation auto-detect composite"

            // The prompt is shown only when location onboarding was not yet seen and
            // DeviceUtils.isVerboseEnabled is true.
            val showPermission = !GeneralSettings.isLocationOnboardingSeen && DeviceUtils.isVerboseEnabled
            if (showPermission) {
                firstLocationPermissionTask = rs.lib.mp.task.NoOpTask()
                firstLocationPermissionTask.name = "App.myFirstLocationPermissionTask"
                composite.add(firstLocationPermissionTask)
            }
            // The geo-location task is added after any permission task.
            composite.add(createGeoLocationTask(), false, "successive")
            if (showPermission) {
                firstLocationPermissionTask.start()
                val permissions = PermissionUtils.getLocationPermissions()
                // The launch-stuck timer is stopped and location marked pending while the
                // permission dialog is open.
                launchStuckTimer.stop()
                setLocationPending(true)
                window.requestPermissions(permissions, object : app.storage.PermissionCallback() {
                    // Any result, granted or denied, clears the pending flag and ends the
                    // permission task.
                    override fun onResult(grantResults: IntArray) {
                        setLocationPending(false)
                        firstLocationPermissionTask.done()
                    }
                })
            }
            return composite
        } else {
            Analytics.logEvent("location_detection_unavailable", null)
            return null
        }
    }

    /**
     * Called when the idle wait task finishes.
     */
    private fun afterIdleWait(e: rs.lib.mp.task.TaskEvent) {
        // When the idle wait did not succeed, no audio or host loading is started.
        if (e.task.isSuccess) {
            setupAudio()
            // Added before loading starts, so the preload stays open until finishPreload marks it
            // done.
            hostLoadedTask = rs.lib.mp.task.NoOpTask()
            add(hostLoadedTask)
            Host.startLoading(object : app.core.Action {
                override fun run() {
                    if (isCancelled) {
                        return
                    }
                    finishPreload()
                }
            })

        }
    }

    private fun setupAudio() {
        window.isSoundEnabled = true
        window.soundManager = f5.NativeSoundManager(AndroidSoundManager(window.context, "sound"))
    }

    /**
     * Creates surface and adds tasks to make the app ready.
     */
    private fun finishPreload() {
        // The surface is created before the ad check and onHostLoaded, and hostLoadedTask finishes
        // last.
        createSurface()
        startPostSplashAd()
        window.onHostLoaded()
        hostLoadedTask.done()
    }

    /**
     * Starts loading the post splash ad when it is due
     */
    private fun startPostSplashAd() {
        if (window.appState == 1) {
            YoModel.ad.consentController
        }
        val model = YoModel
        // Free, non-dev builds get the panel controller even when no splash ad follows.
        if (model.licenseManager.isFree() && !AppBuildInfo.isDevMode()) {
            window.initPanelController()
        }
        val licenseManager = model.licenseManager
        // Every condition must hold: free non-trial license, ads available, appState 1, debug
        // banner and consent flags off, AppModel disabled, not dev mode.
        if (licenseManager.isFree() && YoModel.isAdsAvailable && !licenseManager.isTrial() && window.appState == 1 && !DebugFlags.BANNERS_ENABLED && !DebugFlags.consentGiven && !AppModel.enabled && !AppBuildInfo.isDevMode()) {
            val ad = YoModel.ad
            ad.consentController
            // checkNotNull throws IllegalStateException when no interstitial owner exists.
            val bitmapCache = checkNotNull(ad.interstitialOwner)

            if (ad.canRequestAds && YoModel.remoteConfig.toShowPostSplashInterstitial() && !GeneralOptions.toSkipPostSplashInterstitial && bitmapCache.isLoaded) {
                val intent = window.hostActivity.getIntent()
                // Launches from a Firebase notification skip the ad; otherwise it needs a
                // connection and a due display.
                if (!NotificationIntents.isFirebaseNotification(intent)) if (NetworkMonitor.isConnected() && window.isPsiDisplayDue()) {
                    // splashAdPending is set before the load task is added.
                    window.splashAdPending = true
                    val psiLoadTimeoutSec = YoModel.remoteConfig.getLongParameter("psi_load_timeout_sec")
                    val task = yo.lib.mp.model.ad.NativeSplashAdLoadTask(ad.nativeSplashOwner)
                    task.name = "psi"
                    // The remote value is in seconds, so 5 becomes a 5000 ms timeout.
                    task.timeoutMs = psiLoadTimeoutSec * 1000L
                    add(task, true)
                }
            }
        }
    }

    private fun createSurface() {
        // -1 means MATCH_PARENT on both sides; DebugFlags.lastWidth and lastHeight override each
        // side unless they are -1.
        val layout = RelativeLayout.LayoutParams(-1, -1)
        if (DebugFlags.lastWidth != -1) {
            layout.width = DebugFlags.lastWidth
        }
        if (DebugFlags.lastHeight != -1) {
            layout.height = DebugFlags.lastHeight
        }

        glSurfaceView = LandscapeGlRenderer(window)
        // Debug mode adds GL call logging and GL error checks.
        if (DebugFlags.debugMode) {
            glSurfaceView.renderer.setDebugListener(window.getDebugListener())
            glSurfaceView.setDebugFlags(GLSurfaceView.DEBUG_LOG_GL_CALLS or GLSurfaceView.DEBUG_CHECK_GL_ERROR)
        }
        window.container.addView(glSurfaceView, layout)

        // The task is started and stored before the listener is registered, so the first callback
        // finds it set.
        val task = rs.lib.mp.task.NoOpTask()
        task.name = "Surface Created"
        task.start()
        add(task)
        surfaceCreatedTask = task

        glSurfaceView.onSurfaceCreated.add(surfaceCreatedListener)

    }
}
