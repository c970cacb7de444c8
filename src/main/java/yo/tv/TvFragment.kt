/*
 * Hosts a GL-rendered TV screen inside a parent NavigationHost fragment and connects Android
 * lifecycle, key input, location confirmation and landscape picking to a TvAppBridge window.
 * onCreateView builds the bridge and subscribes to its events: readiness hides the splash and
 * installs the key listener, host loading starts options listening, and each focus request runs
 * activate. activate queues onLocationReady on the GL thread and may start IP location detection.
 * Keys arrive on the main thread and are replayed on the GL thread, while dialogs, back presses
 * and activity launches are posted back to the main thread. Posted work checks the destroyed flag,
 * which onDestroy sets before it releases listeners and disposes the window.
 */
package yo.tv

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.core.DebugFlags
import app.core.Log2
import app.core.Action
import dialogs.PromoDialog
import dialogs.StreetLife
import app.quasarel.QuasaRelBase
import id.PermissionUiController
import valrilio.KeyEventWrapper
import json.JsonHelper
import i18n.Strings
import navigation.BackStackController
import app.debug.ActivityInputParser
import app.main.LaunchArgs
import org.json.JSONException
import org.json.JSONObject
import app.storage.PermissionCallback
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.thread.ThreadControllerRegistry
import v4.AppContext
import v4.Logger
import v4.Trace
import app.ui4.FocusNavigator
import screen.TvScreen
import app.startup.Host
import app.telemetry.CrashReporting
import app.tv.search.TvAppBridge
import app.android.DeviceUtils
import yo.activity.MainActivity
import yo.activity.YoActivityInputException
import yo.app.R
import yo.host.ui.landscape.PritaVanActivity
import yo.lib.mp.model.Edition
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.IpLocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.SoundOptions
import yo.tv.landscapes.TvPritaVanActivity

class TvFragment : Fragment(), NavigationHost.Content {
    companion object {
        /**
         * Request code passed to startActivityForResult by both landscape pickers and matched in
         * onActivityResult.
         */
        private const val REQUEST_LANDSCAPE_SELECTION = 2
        /**
         * Request code under which permission callbacks are registered and looked up in
         * permissionUiController.
         */
        private const val REQUEST_PERMISSIONS = 2
    }

    val events = EventDispatcher2()
    lateinit var backStackController: BackStackController
        private set
    internal lateinit var win: TvAppBridge
    /**
     * Last orientation handled by onConfigurationChanged. It starts at 0, which is
     * Configuration.ORIENTATION_UNDEFINED, so the first real orientation reported counts as a
     * change.
     */
    private var orientation = 0
    /**
     * Set in onDestroy and checked by posted and queued tasks, because these may run after the
     * fragment is gone.
     */
    internal var destroyed = false
    /**
     * Starts true and is seeded from the host activity in onCreate. updateVolume mutes all sound
     * while it is set.
     */
    private var paused = true
    /**
     * Set by onLocationReady on the GL thread. Until then handleKeyEvent drops every key.
     */
    private var inputReady = false
    private lateinit var splashView: View
    internal var splashHidden = false
    /**
     * Records that registerListeners subscribed onOptionsChanged, so onDestroy removes that
     * listener only if it was added.
     */
    private var optionsListening = false
    /**
     * Assigned on the GL thread in onSplashHidden and cleared in onDestroy.
     */
    internal var focusNavigator: FocusNavigator? = null
    private lateinit var permissionUiController: PermissionUiController
    /**
     * Subscribed in onLocationReady while the location is a stub. watchLocation or onDestroy
     * removes it.
     */
    private val initialLocationChangeHandler = InitialLocationChangeHandler(this)

    // The window is ready on the GL thread; the splash is hidden on the main thread.
    private val onWindowReady: () -> Unit =  {
        ThreadControllerRegistry.mainThreadController.post { onSplashHidden() }
    }

    /**
     * Fires on hostLoadedEvent. Options listening, volume and keep-screen-on are first applied at
     * that point, not at view creation.
     */
    private val onSettingsReady: () -> Unit = {
        registerListeners()
    }

    /**
     * Any options change re-applies only keep-screen-on; volume is refreshed on pause, resume and
     * registration.
     */
    private val onOptionsChanged = ObjectEventListener<Any?> {
        updateKeepScreenOn()
    }

    /**
     * Subscribed to focusRequests in onCreateView, so each focus request re-runs activate.
     */
    private val onFocusRequested: () -> Unit =  { activate() }
    /**
     * Attached to the focus navigator's edge event on the GL thread. It posts a ReloadAction to
     * the main thread rather than acting on the GL thread.
     */
    internal val edgeListener: () -> Unit = {
        ThreadControllerRegistry.mainThreadController.post(ReloadAction(this))
    }

    // Copies the key event and hands it with its wall-clock time to the GL thread,
    // where handleKeyEvent processes it.
    private val keyListener = View.OnKeyListener { _, keyCode, event ->
        val eventCopy = KeyEvent(event)
        // The time is taken at delivery on the main thread, so GL-side handling sees when the key
        // arrived and not when the queued task runs.
        val eventMs = System.currentTimeMillis()
        win.glThreadController.enqueue(DelayedKeyEvent(this, eventCopy, eventMs))
        // Every key is enqueued, but only DPAD_LEFT and BACK are reported as consumed to the view;
        // other keys also go on to default view handling.
        keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_BACK
    }

    /**
     * Exposes the bridge through its QuasaRelBase type for code that needs only the base API, such
     * as applySelectedLandscape.
     */
    val window2: QuasaRelBase get() = win

    /**
     * Reached from onSettingsReady. It sets optionsListening before subscribing, so onDestroy
     * knows the subscription exists.
     */
    internal fun registerListeners() {
        optionsListening = true
        updateVolume()
        updateKeepScreenOn()

        // Subscribe to options change events.
        YoModel.options.onChange.add(onOptionsChanged)
    }

    /**
     * Runs on the main thread, posted by onWindowReady. The key listener is installed only here,
     * so no key reaches the GL thread before the window is ready.
     */
    internal fun onSplashHidden() {
        val splashView = splashView
        splashView.visibility = View.GONE

        // Register key listener. It only records wall-clock time and enqueues
        // a GL-thread task.
        win.glSurfaceStage.glSurfaceView.setOnKeyListener(keyListener)

        // The control tracker belongs to the GL stage, so it is fetched and subscribed on the GL
        // thread.
        win.glThreadController.post {
            // subscribe to the focus navigator's edge event
            val navigator = win.glSurfaceStage.stage.uiManager.requireControlTracker()
            navigator.onEdge.addListener(edgeListener)
            focusNavigator = navigator
        }

        // Enable input
        enableInput()
    }

    /**
     * Called from activate when no fixed home is defined and from retryLocation. Without an
     * IP-detected location the default location UI is shown; otherwise the user is asked to
     * confirm.
     */
    private fun detectIpLocation() {
        val model = YoModel
        val info = model.locationManager.ipLocationInfo
        if (info == null) {
            showDefaultLocation()
            return
        }
        showLocationConfirm(info)
    }

    private fun showDefaultLocation() {
        val win = win
        win.nativeUi.showDefault()
    }

    private fun showLocationConfirm(info: IpLocationInfo) {
        // checkNotNull throws IllegalStateException if the IP info carries no location id.
        val locationId = checkNotNull(info.locationId)
        val locationInfo = LocationInfoCollection.get(locationId)
        val builder = AlertDialog.Builder(requireActivity())
        val title = locationInfo.formatTitle()
        val msg: String = Strings.localize("Is this your location?")
        builder.setMessage(msg).setTitle(title)

        // This flag indicates that user pressed YES.
        // OK button can also dismiss the alert.
        var wasYesSelected = false
        // Every dismissal other than after YES, including NO, back or outside touch, falls back to
        // the default location. The positive click handler runs before the dialog dismisses, so it
        // sees wasYesSelected as true.
        val listener = DialogInterface.OnDismissListener {
            // if user dismissed the dialog w/o pressing YES
            if (!wasYesSelected) {
                showDefaultLocation()
            }
        }
        builder.setOnDismissListener(listener)

        // Set up the buttons
        val noString = Strings.localize("No")
        // NO needs no action of its own, because the dismiss listener shows the default location.
        builder.setNegativeButton(noString) { dialog, id ->
            // do nothing
        }
        val yesString: String = Strings.localize("Yes")
        // Accepting turns geolocation off, stores the detected place as the first auto-detected
        // location and commits it with apply.
        builder.setPositiveButton(yesString) { dialog, id ->
            wasYesSelected = true
            val model = YoModel
            model.locationManager.isGeoLocationOn = false
            model.locationManager.addFirstAutoDetectedLocation(locationInfo)
            model.locationManager.apply()
        }

        val alert = builder.create()
        // Focus is moved to YES once the dialog is shown, so a D-pad centre press confirms the
        // location.
        alert.setOnShowListener {
            val button = alert.getButton(DialogInterface.BUTTON_POSITIVE)
            button.isFocusable = true
            button.isFocusableInTouchMode = true
            button.requestFocus()
        }
        alert.show()
    }

    /**
     * Runs on the GL thread, queued by activate. It returns early after destruction so nothing is
     * focused on a disposed screen.
     */
    internal fun onLocationReady() {
        if (destroyed) return
        inputReady = true

        // With appState 2, input is enabled but no initial focus is placed.
        if (win.appState == 2) {
            return
        }

        // For a stub location focus the time bar and wait for the location to change,
        // otherwise focus the egg button or, without it, the controls.
        val screen = win.glSurfaceStage.screen as TvScreen
        if (win.momentContext.location.isStubLocation) {
            val timeBarController = checkNotNull(screen.timeBarController)
            // The time bar stays detached until watchLocation attaches it again after a real
            // location arrives.
            timeBarController.detach()
            timeBarController.focused = true
            win.momentContext.location.onChange.add(initialLocationChangeHandler)
        } else {
            val eggButton = screen.eggButton
            if (eggButton != null) {
                eggButton.setFocused(true)
            } else {
                screen.controls.focusTarget.setFocused(true)
            }
        }
    }

    /**
     * Back first returns a past or future moment to live. Only when already live, or when
     * DebugFlags.skipLive is set, does it reach the activity.
     */
    private fun handleBack() {
        val model = win.momentContext.momentModel.moment
        if (!DebugFlags.skipLive && !model.isLive()) {
            // If currently displaying past / future, return to the present moment
            val controller = win.getMomentController()
            controller.goLive()
            return
        }

        // Otherwise let the activity handle the back press, posted for later.
        val dispatcher = ThreadControllerRegistry.mainThreadController
        // Posted to the main thread because this runs on the GL thread. The destroyed check covers
        // a fragment destroyed before the task runs.
        dispatcher.runLater {
            if (destroyed) return@runLater
            requireActivity().onBackPressed()
        }
    }

    /**
     * Runs on the GL thread with timeMs being the wall-clock time captured by keyListener.
     */
    internal fun handleKeyEvent(event: KeyEvent, timeMs: Long) {
        val keyCode = event.keyCode
        val stage = win.glSurfaceStage.stage
        if (!inputReady) {
            // ignore all events if UI input not ready
            return
        }
        // While the bottom inset bar is scrolled or scrolling, the bar takes over input: BACK goes
        // to handleBack, LEFT navigates back in the root fragment, and any other key-down calls
        // scrollByPages(0). All other events, including key-ups, are swallowed.
        if (isScrolling()) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    handleBack()
                    return
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    val dispatcher = ThreadControllerRegistry.mainThreadController
                    // Navigation belongs to the main thread, so it is posted there.
                    dispatcher.runLater { rootFragment.goBack() }
                    return
                }
                val sv = win.glSurfaceStage.screen.hud.bottomInsetBar
                sv.scrollByPages(0)
            }
            return
        }


        // First let UI handle event.
        if (stage.handleEvent(KeyEventWrapper(event, timeMs), timeMs)) {
            return
        }
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Confirm-like keys (D-pad centre, Enter, gamepad A and keycode 107) scroll the bottom
            // bar to page 1.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode == KeyEvent.KEYCODE_BUTTON_A ||
                keyCode == 107 ) {
                val sv = win.glSurfaceStage.screen.hud.bottomInsetBar
                sv.scrollByPages(1)
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                handleBack()
            }
        }
    }

    /**
     * Reports true in two cases: the bar is at index 1 and at rest, or it is moving with negative
     * velocity. For example, index 1 with velocity 0 gives true, index 0 with velocity -3 gives
     * true, and index 1 with velocity 2 gives false.
     */
    private fun isScrolling(): Boolean {
        val screen = win.glSurfaceStage.screen
        val scrollView = screen.hud.bottomInsetBar
        return when {
            scrollView.index == 1 && scrollView.velocity == 0f -> true
            scrollView.velocity < 0f -> true
            else -> false
        }
    }

    /**
     * Changes that leave the location a stub are ignored. The first real location re-attaches the
     * time bar, unsubscribes initialLocationChangeHandler so this runs only once, and moves focus
     * to the controls.
     */
    internal fun watchLocation(event: Event) {
        val location = win.momentContext.location
        if (!location.isStubLocation) {
            val screen = win.glSurfaceStage.screen as TvScreen
            val timeBarController = checkNotNull(screen.timeBarController)
            timeBarController.attach()
            location.onChange.unsubscribe(initialLocationChangeHandler)
            val controlsView = screen.controls
            controlsView.focusTarget.setFocused(true)
        }
    }

    /**
     * The intent data is read as JSON holding a geoname_id. Data equal to "error", malformed JSON
     * or a missing id ends handling without change, and missing data throws from checkNotNull.
     */
    private fun handleDeepLink(intent: Intent) {
        val data = checkNotNull(intent.dataString)
        if (data == "error") {
            return
        }

        var geonameId: String? = null
        try {
            val json = JSONObject(data)
            geonameId = JsonHelper.getString(json, "geoname_id")
        } catch (e: JSONException) {
            Logger.error(e)
        }

        if (geonameId == null) {
            return
        }
        // Copied into a val so the GL-thread action below captures a fixed non-null id.
        val finalGeonameId = geonameId!!

        // The moment location belongs to the GL thread, so it is compared and changed there. If
        // the current location already has this id, it is kept.
        win.glThreadController.enqueue(object: Action {
            override fun run() {
                if (destroyed) return
                val momentLocation = win.momentContext.location
                val locationInfo = momentLocation.info

                if (locationInfo != null) {
                    val locationId = locationInfo.id

                    // don't override the current location if geoname ids match
                    if (locationId == finalGeonameId) {
                        return
                    }
                }

                // override current location
                win.atomicSelectLocation(finalGeonameId, false)
            }
        })
    }

    /**
     * Called from registerListeners and on every options change. It adds or clears
     * FLAG_KEEP_SCREEN_ON on the activity window, and requireActivity throws if the fragment is
     * detached.
     */
    internal fun updateKeepScreenOn() {
        val options = GeneralOptions
        Log2.info("GeneralOptions.keepScreenOn=${options.keepTvScreenOn}, store=${YoModel.store}, YoModel.isSberDevice=${YoModel.isSberDevice}")

        if (options.keepTvScreenOn) {
            requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Marks the splash as hidden on a later main-thread pass, unless the fragment is already
     * destroyed.
     */
    private fun enableInput() {
        if (destroyed) return
        ThreadControllerRegistry.mainThreadController.post {
            splashHidden = true
        }
    }

    /**
     * Runs on every focus request. It makes the GL view focusable, then either shows the edition
     * alert and stops, or queues onLocationReady and starts location detection and root
     * activation.
     */
    fun activate() {
        if (destroyed) return
        val androidView = win.glSurfaceStage.glSurfaceView
        androidView.isFocusable = true
        androidView.isFocusableInTouchMode = true

        // Alert about the free app being installed next to the unlimited edition
        val edition = YoModel.edition
        // When the alert is shown, activate returns before onLocationReady is queued, so
        // inputReady stays false until a later activation.
        if (edition === Edition.UNLIMITED && !DebugFlags.skipEditionCheck) {
            val context = requireActivity()
            if (DeviceUtils.isPackageInstalled(context, "yo.app.free")
                && GeneralOptions.toShowUnlimitedVsFreeAlert) {
                val dialog = StreetLife.create(requireActivity())
                dialog.show()
                return
            }
        }

        win.glThreadController.enqueue(object : Action {
            override fun run() {
                onLocationReady()
            }
        })

        val model = YoModel
        // IP location detection runs only while the user has no fixed home location.
        if (!model.locationManager.isFixedHomeDefined()) {
            detectIpLocation()
        }
        rootFragment.activate()
    }

    /**
     * The action is compared case-insensitively, and only VIEW intents are treated as deep links.
     */
    override fun handleIntent(intent: Intent) {
        // handle deep links
        if ("android.intent.action.VIEW".equals(intent.action, true)) {
            handleDeepLink(intent)
        }
    }

    override fun refreshLocation() {
        win.refresh()
    }

    /**
     * Called before each picker launch so the native window is prepared before another activity
     * opens.
     */
    fun resetWindow() {
        win.beforeNativeWindowOpen()
    }

    /**
     * The landscape is stored on the geo location when that is the main location, otherwise on the
     * resolved city location. The city location is applied in both cases before the manager is
     * invalidated and applied. An id starting with "com.yowindow." is also marked as a seen native
     * landscape.
     */
    fun applySelectedLandscape(data: Intent?) {
        if (data == null) return
        val landscapeId = data.getStringExtra("selectedLandscapeId")
        if (landscapeId == null) return
        GeneralOptions.wasAnyLandscapeSelected = true
        if (landscapeId.indexOf("com.yowindow.") == 0) {
            GeneralOptions.seenLandscapes.setNativeLandscapeSeen(landscapeId)
        }
        val location = window2.momentContext.location
        val locationManager = location.locationManager
        // The main location id is mapped to a city id, so the landscape is stored per city rather
        // than per raw id.
        val cityId = locationManager.resolveCityId(location.requireMainInfo().id)
        val cityLocation = LocationInfoCollection.get(cityId)
        if (location.isMainGeoLocation) {
            val geoLocation = locationManager.geoLocationInfo
            geoLocation.landscapeId = landscapeId
        } else {
            cityLocation.setLandscapeId(landscapeId)
        }
        cityLocation.apply()
        locationManager.invalidate()
        locationManager.apply()

        // The landscape opens on the GL thread, and the task is skipped if the window was disposed
        // meanwhile.
        win.glThreadController.enqueue(object : Action {
            override fun run() {
                if (win.isDisposed) return
                win.openLandscape(landscapeId, false)
            }
        })
    }

    /**
     * Launches the TV landscape picker in selection mode with opening and camera disabled. The
     * result returns through onActivityResult under REQUEST_LANDSCAPE_SELECTION.
     */
    fun openPritaVan(landscapeId: String?) {
        val intent = Intent(activity, TvPritaVanActivity::class.java)
        intent.putExtra("openEnabled", false)
        intent.putExtra("selectedLandscapeId", landscapeId)
        intent.putExtra("extra_open_camera_enabled", false)
        intent.putExtra("extra_landscape_selection_mode", true)
        resetWindow()
        startActivityForResult(intent, REQUEST_LANDSCAPE_SELECTION)
    }

    /**
     * The result is applied at once if the window content is set up. Otherwise it is wrapped in a
     * RunnableTask and queued on focusRequests for later. The location is refreshed only when
     * nativeWindowCounter is non-zero.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val activityResultTask = Runnable {
            if (requestCode == REQUEST_LANDSCAPE_SELECTION) {
                applySelectedLandscape(data)
                if (win.nativeWindowCounter != 0) {
                    refreshLocation()
                }
            }
        }
        val isContentSetUp = win.isContentSetUp
        if (isContentSetUp) {
            activityResultTask.run()
        } else {
            val task = RunnableTask(activityResultTask)
            win.focusRequests.enqueue(task)
        }
    }

    /**
     * Only a real orientation change installs a GlobalLayoutWaiter; other configuration changes
     * are passed to super and otherwise ignored.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        val currentOrientation = newConfig.orientation
        super.onConfigurationChanged(newConfig)
        // React only when the orientation actually changes.
        if (orientation != currentOrientation) {
            orientation = currentOrientation
            val hostView = requireView()
            // Wait until layout is changed.
            val viewTreeObserver = hostView.viewTreeObserver
            // The width is read before the new layout happens, so the waiter receives the old
            // width.
            val width: Int = hostView.width

            val listener =
                GlobalLayoutWaiter(hostView, width, this@TvFragment)
            viewTreeObserver.addOnGlobalLayoutListener(listener)
        }
    }

    /**
     * The paused state is taken from the hosting activity, so volume is correct before the first
     * onResume. Any other activity type leaves paused true.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log2.info("TvFragment.onCreate()")
        Trace.enabled = true
        val activity = activity
        permissionUiController = PermissionUiController(this)
        if (activity is TvActivity) {
            paused = activity.paused
        } else if (activity is MainActivity) {
            paused = activity.isPaused
        }
    }

    /**
     * On a load error, only a promo dialog is scheduled and the bare view is returned. Otherwise
     * the splash is found, intent input is parsed, and the bridge is created, subscribed and
     * preloaded before the back stack is built on it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val intent = requireActivity().intent
        val view = inflater.inflate(R.layout.tv_fragment, container, false)
        // On a library or resource load error the view is returned before win is initialised; the
        // lifecycle callbacks guard this with isInitialized.
        if (AppContext.rslibError || AppContext.loadError != null) {
            Host.startLoading(
                object : Action {
                    override fun run() {
                        if (AppContext.rslibError) {
                            val context = requireActivity()
                            PromoDialog.create(context, "tv-rslib").show()
                            CrashReporting.logException(RuntimeException("TV, Rslib load error reported"))
                        } else {
                            val context = requireActivity()
                            PromoDialog.create(context, "tv-res").show()
                            CrashReporting.logException(RuntimeException("TV, Resource NOT found dialog shown"))
                        }
                    }
                })
            return view
        }

        splashView = view.findViewById(R.id.splash_view)
        val mainViewContainer = view.findViewById<FrameLayout>(R.id.main_content)

        val pendingMoment = ActivityInputParser()
        try {
            // A parse failure only shows a toast. Creation continues with whatever values the
            // parser holds.
            pendingMoment.parseIntent(intent)
        } catch (e: YoActivityInputException) {
            Toast.makeText(activity, Strings.localize("Landscape load error"), Toast.LENGTH_SHORT).show()
        }

        // checkNotNull throws if the fragment has no container view.
        win = TvAppBridge(this, checkNotNull(container))
        win.container = mainViewContainer
        win.launchArgs = LaunchArgs(pendingMoment.date, pendingMoment.time, pendingMoment.locationId)
        win.appState = 3
        win.readyEvent.addListener(onWindowReady)
        win.hostLoadedEvent.addListener(onSettingsReady)
        win.focusRequests.addListener(onFocusRequested)
        // The reload is requested before the preload task starts, and checkNotNull throws if no
        // preload task exists.
        win.requestReload()
        checkNotNull(win.preloadTask).start()
        backStackController = BackStackController(win)

        // pass the route parsed from the intent to the back stack
        val route = pendingMoment.pendingInput
        // A route from the intent replaces the back stack's default route only when one was
        // parsed.
        if (route != null) {
            backStackController.route = route
        }
        return view
    }

    /**
     * destroyed is set first so queued tasks stop. Teardown then stops at whichever stage was
     * never reached: an uninitialised win, a main that never started, or GL that was never ready.
     * The window is disposed last.
     */
    override fun onDestroy() {
        super.onDestroy()
        destroyed = true
        permissionUiController.release()
        if (optionsListening) {
            YoModel.options.onChange.remove(onOptionsChanged)
        }
        if (!this::win.isInitialized) return
        win.readyEvent.removeListener(onWindowReady)
        win.hostLoadedEvent.removeListener(onSettingsReady)
        win.focusRequests.removeListener(onFocusRequested)
        if (!win.isMainStarted) return
        if (!win.isGlReady) return

        // unsubscribe key and focus listeners
        win.glSurfaceStage.glSurfaceView.setOnKeyListener(null)
        focusNavigator?.onFocusChanged?.removeListener(edgeListener)
        focusNavigator = null

        // unsubscribe location change listener
        val location = win.momentContext.location
        // The handler is removed only if still subscribed, because watchLocation may already have
        // removed it.
        if (location.onChange.has(initialLocationChangeHandler)) {
            location.onChange.unsubscribe(initialLocationChangeHandler)
        }
        backStackController.reset()
        win.dispose()
    }

    /**
     * Pausing mutes sound through updateVolume, but only once the window is preloaded.
     */
    override fun onPause() {
        super.onPause()
        Logger.debug("TvActivity.onPause()")
        if (destroyed || !this::win.isInitialized) return
        paused = true
        win.pause()
        if (win.isPreloaded) {
            updateVolume()
        }
    }

    /**
     * Results arrive only when a callback is registered under REQUEST_PERMISSIONS; otherwise they
     * are dropped.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (!permissionUiController.hasCallback(REQUEST_PERMISSIONS)) return
        permissionUiController.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun requestPermissions(permissions: Array<String>, callback: PermissionCallback) {
        permissionUiController.requestPermissionsWithCallback(REQUEST_PERMISSIONS, permissions, callback)
    }

    /**
     * Resuming clears paused and restores the scaled volume once the window is preloaded.
     */
    override fun onResume() {
        super.onResume()
        Log2.info("TvActivity.onResume()")
        if (destroyed || !this::win.isInitialized) return
        paused = false
        win.resume()
        if (win.isPreloaded) {
            updateVolume()
        }
    }

    /**
     * The bridge hears onStart only if onCreateView created it, which a load error prevents.
     */
    override fun onStart() {
        super.onStart()
        if (this::win.isInitialized) win.onStart()
        Log2.info("TvActivity.onStart()")
    }

    override fun onStop() {
        super.onStop()
        if (this::win.isInitialized) win.onStop()
        Log2.info("TvActivity.onStop()")
    }

    /**
     * Launches the non-TV PritaVanActivity with the same selection-mode extras and request code as
     * openPritaVan.
     */
    fun openPritaVanActivity(landscapeId: String?) {
        val intent = Intent()
        intent.putExtra("openEnabled", false)
        intent.putExtra("selectedLandscapeId", landscapeId)
        intent.putExtra("extra_open_camera_enabled", false)
        intent.putExtra("extra_landscape_selection_mode", true)
        intent.setClass(requireActivity(), PritaVanActivity::class.java)
        resetWindow()
        startActivityForResult(intent, REQUEST_LANDSCAPE_SELECTION)
    }

    fun retryLocation() {
        // Detect IP location now.
        detectIpLocation()
    }

    /**
     * The option volume is scaled by 0.2 and forced to 0 while paused. For example, volume 1.0
     * gives 0.2, volume 0.5 gives 0.1, and any volume gives 0 when paused.
     */
    fun updateVolume() {
        val soundOptions = SoundOptions
        var volume = soundOptions.volume * 0.2f
        if (paused) volume = 0f
        win.soundManager.manager.setVolume(volume)
    }

    /**
     * requireParentFragment throws if there is no parent, and the cast throws if the parent is not
     * a NavigationHost.
     */
    val rootFragment: NavigationHost get() = requireParentFragment() as NavigationHost
}
