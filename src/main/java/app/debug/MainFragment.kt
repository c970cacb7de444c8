package app.debug

import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import yo.radar.RadarActivity
import yo.radar.fragment.RadarFragment
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import app.activity.ActivityResultController
import app.core.Clock
import app.core.Log2
import app.main.LaunchArgs
import app.state.LocationSearchResult
import app.storage.PermissionCallback
import i18n.Strings
import listitems.SelectionResult
import rs.lib.mp.RsError
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.event.ObjectEventListener
import storage.CameraPhotoUris
import app.imagesource.ShareIntents
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBuilder
import store.StoreNavigator
import ui.promo.RatingDialog
import app.review.InAppReviewLauncher
import app.startup.Host
import v4.ReviewRequester
import viewmodel.PermissionDialogState
import viewmodel.WindowTransitionState
import weather.help.HelpController
import weather.report.ReportWeatherDialogFragment
import yo.activity.MainActivity
import yo.activity.YoActivityInputException
import yo.app.R
import yo.host.ui.options.NotificationSettingsActivity
import yo.host.ui.options.SettingsActivity
import yo.host.ui.options.WeatherSettingsActivity
import yo.lib.mp.model.location.LocationInfo
import yo.location.ui.mp.search.LocationSearchFragment
import yo.weather.ui.mp.CurrentWeatherSettingsActivity
import yo.weather.ui.mp.WeatherAlertActivity
import yo.weather.ui.mp.WeatherAlertListActivity
import yo.lib.mp.model.weather.alert.WeatherAlertReport

/**
 * The main screen of MainActivity: hosts the landscape window ([mainWindow]) and the controllers
 * that the window's menus, dialogs and native screens go through. Every native screen opened from
 * here is bracketed by [onBeforeNativeWindowOpen2] and one of the close calls, so the window pauses
 * while it is covered.
 */
class MainFragment : Fragment(), ActivityHost {
    private var mainWindowOrNull: MainFragmentWindowBridge? = null

    /** The landscape window; it exists from onViewCreated until the view is destroyed. */
    @get:JvmName("mainWindow")
    val mainWindow: MainFragmentWindowBridge
        get() = checkNotNull(mainWindowOrNull) { "mainWindow is not created" }

    override fun getMainWindow(): MainFragmentWindowBridge = mainWindow

    var isViewDestroyed = false
        private set

    /** True once the window has finished its start-up and may open screens. */
    val isAppReady: Boolean
        get() = mainWindowOrNull?.isMainStarted == true

    @get:JvmName("activityResultController")
    val activityResultController = ActivityResultController()

    fun getActivityResultController(): ActivityResultController = activityResultController

    private val layoutChangeEvent = EventDispatcher2()

    fun getLayoutChangeEvent(): EventDispatcher2 = layoutChangeEvent

    var mainLocationInfo: LocationInfo? = null
        private set

    fun setMainLocationInfo(info: LocationInfo) {
        mainLocationInfo = info
    }

    @get:JvmName("getShareControllerProperty") private val shareController: ShareController by lazy { ShareController(this) }
    @get:JvmName("getOverflowMenuControllerProperty") private val overflowMenuController: OverflowMenuController by lazy { OverflowMenuController(this) }
    @get:JvmName("getPritaVanControllerProperty") private val pritaVanController: PritaVanController by lazy { PritaVanController(this) }

    @get:JvmName("testController")
    val testController: TestController by lazy { TestController(this) }

    @get:JvmName("fiveStarDialogController")
    val fiveStarDialogController: RatingDialog by lazy { RatingDialog(this) }

    val landscapeCardController: LandscapeCardController by lazy { LandscapeCardController(pritaVanController) }

    /** Null until the update check has been set up in onCreate. */
    var appUpdateController: AppUpdateController? = null
        private set

    /** Set by a test run that walks through the landscapes of the start screen. */
    var landscapeStartListener: LandscapeStartListener? = null

    val linkOpener = LinkOpener()

    private var hooks: MainFragmentHooks? = null
    private var weatherOptionsWatcher: screen.host.WeatherOptionsWatcher? = null

    /** The landscape open task started last (from an import); it is cancelled by the next one. */
    private var landscapeOpenTask: Task2? = null

    /** A test action waiting until the window is ready; it runs once. */
    private var pendingTestAction: (() -> Unit)? = null

    private var progressView: View? = null

    private val reviewRequester: ReviewRequester = InAppReviewLauncher()

    /** Test runs navigate between the start landscapes; the callback gets the error, or null. */
    interface LandscapeStartListener {
        fun navigateTo(index: Int, callback: (RsError?) -> Unit)
    }

    /** Opens links in the browser, or inside the app when the link is a landscape link. */
    inner class LinkOpener {
        fun open(url: String, inApp: Boolean) {
            if (inApp) {
                landscapeCardController.openLandscapeFromUrl(url)
                return
            }
            startNativeActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (debugLogging) Log2.debug(TAG, "onCreate")
        appUpdateController = AppUpdateController(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.mobile_root_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isViewDestroyed = false
        mainWindowOrNull = MainFragmentWindowBridge(this, view)
        hooks = MainFragmentHooks(this)
        weatherOptionsWatcher = screen.host.WeatherOptionsWatcher(this)
        // The window shows its GL surface in main_content; the preload builds it and the landscape.
        mainWindow.container = view.findViewById(R.id.main_content)
        // The overflow menu reads the window's location info: taken once the window is ready, and again on
        // each change of its location (both heard on the window's thread, taken on the main thread).
        val window = mainWindow
        window.readyEvent.listen {
            window.momentContext.location.onChange.add<Any?> { Clock.mainThreadController.post(ShowMainInfoAction(this)) }
            Clock.mainThreadController.post(ShowMainInfoAction(this))
        }
        // The first guide (the location search's, then the time-swipe tutorial) starts once, when the window is
        // ready; the guides run on the main thread. Its controller is the main window's (the TV window has none).
        window.readyEvent.listenOnce {
            Clock.mainThreadController.post { if (!window.isDisposed) window.guideFeature.startFirstGuide() }
        }
        // The launch's place, day and time (from a widget or a notification), which the window's
        // start selects and shows.
        val input = ActivityInputParser()
        try {
            input.parseIntent(requireActivity().intent)
        } catch (e: YoActivityInputException) {
            Toast.makeText(activity, Strings.localize("Landscape load error"), Toast.LENGTH_SHORT).show()
        }
        mainWindow.launchArgs = LaunchArgs(input.date, input.time, input.locationId)
        mainWindow.requestReload()
        checkNotNull(mainWindow.preloadTask).start()
        // A main window started by an alarm's ring rings it, with the snooze view on its screen.
        Host.alarmController.ring(requireActivity(), mainWindow)
        view.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                hooks?.onSizeChanged(right - left, bottom - top)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        mainWindowOrNull?.onStart()
    }

    override fun onResume() {
        super.onResume()
        mainWindowOrNull?.resume()
    }

    override fun onPause() {
        mainWindowOrNull?.pause()
        super.onPause()
    }

    override fun onStop() {
        mainWindowOrNull?.onStop()
        super.onStop()
    }

    override fun onDestroyView() {
        isViewDestroyed = true
        hooks?.onDestroy()
        hooks = null
        shareController.onDestroy()
        overflowMenuController.removeOrientationListener()
        fiveStarDialogController.stop()
        mainWindowOrNull?.dispose()
        mainWindowOrNull = null
        progressView = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        activityResultController.reset()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result only comes back from a screen that was opened; listeners read that as args[0].
        activityResultController.onActivityResult(requestCode, resultCode, data, arrayOf<Any>(true))
    }

    // Calls from MainActivity

    /** True when the fragment consumed the back press. */
    fun onBackPressed(): Boolean {
        if (isViewDestroyed) return false
        val search = childFragmentManager.findFragmentByTag(LOCATION_SEARCH_TAG) as LocationSearchFragment?
        // The search takes back as its own back arrow does: it leaves a typed search or home search, else closes with its result.
        if (search != null) return search.onBackPressed()
        // The organizer takes back first (its categories, then its own), else back closes it; the window goes on.
        val organizer = childFragmentManager.findFragmentById(R.id.landscape_organizer_container)
        if (organizer != null && organizer.isVisible) {
            pritaVanController.onBackPressed()
            return true
        }
        if (childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
            return true
        }
        val window = mainWindowOrNull ?: return false
        // The window handles back itself (closing its own panels); a window at rest lets the app exit.
        if (window.isNativeWindowOpen()) return true
        // A game or the window's editor takes back itself; else the window bridge listens here and runs the window's back action.
        var consumed = false
        window.handleBackPressed { consumed = it }
        if (!consumed) layoutChangeEvent.dispatch()
        return consumed
    }

    fun handleBackPressed(): Boolean = onBackPressed()

    fun onNewIntent(intent: Intent) {
        if (debugLogging) Log2.debug(TAG, "onNewIntent: $intent")
        val data = intent.data ?: return
        if (isViewDestroyed) return
        // A landscape file sent to the app is imported, then opened.
        startLoadTask(createFileTask(data), true)
    }

    fun onPostResume() {
        handlePendingTestAction()
    }

    fun onWindowFocusChanged2(hasFocus: Boolean) {
        hooks?.onVisibilityChanged(hasFocus)
        if (hasFocus) updateSystemUi()
    }

    // Native screens

    fun onBeforeNativeWindowOpen2() {
        mainWindowOrNull?.beforeNativeWindowOpen()
    }

    fun onAfterNativePopupClosed2() {
        mainWindowOrNull?.afterNativeWindowClosed()
    }

    fun onAfterNativeActivityClosed2() {
        updateSystemUi()
        mainWindowOrNull?.afterNativeWindowClosed()
    }

    /** Starts an activity as a native screen: the window pauses until its result (code to [onResult]) comes back. */
    private fun startNativeActivity(intent: Intent, requestCode: Int = REQUEST_NATIVE_ACTIVITY, onResult: (Int) -> Unit = {}) {
        onBeforeNativeWindowOpen2()
        activityResultController.registerListener(requestCode, object : ObjectEventListener<ActivityResultController.ActivityResult> {
            override fun onEvent(event: ActivityResultController.ActivityResult) {
                onAfterNativeActivityClosed2()
                onResult(event.resultCode)
            }
        })
        try {
            startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            Log2.error(TAG, "no activity for $intent")
            onAfterNativeActivityClosed2()
        }
    }

    fun updateSystemUi() {
        val view = view ?: return
        ViewCompat.requestApplyInsets(view)
    }

    fun openOptionsActivity() {
        // Settings close with the code of what was picked there (see SettingsActivity.onActivityResult).
        startNativeActivity(Intent(requireActivity(), SettingsActivity::class.java)) {
            when (it) {
                5 -> mainWindow.infoController.sendReport()
                7 -> setWallpaper()
                11 -> openReportWeatherDialog()
            }
        }
    }

    fun openWeatherSettings2() {
        // Result code 1: the weather screen's "Report weather" was pressed.
        startNativeActivity(Intent(requireActivity(), WeatherSettingsActivity::class.java)) { if (it == 1) openReportWeatherDialog() }
    }

    fun openCurrentWeatherSettings2() {
        startNativeActivity(Intent(requireActivity(), CurrentWeatherSettingsActivity::class.java))
    }

    fun openNotificationSettings() {
        startNativeActivity(Intent(requireActivity(), NotificationSettingsActivity::class.java))
    }

    fun openWeatherAlert(locationId: String, alertId: String) {
        val intent = Intent(requireActivity(), WeatherAlertActivity::class.java)
        intent.putExtra("locationId", locationId)
        intent.putExtra("alertId", alertId)
        startNativeActivity(intent)
    }

    /** Opens the list of the location's weather alerts, which the report holds. */
    fun openWeatherAlert(locationId: String, report: WeatherAlertReport) {
        val intent = Intent(requireActivity(), WeatherAlertListActivity::class.java)
        intent.putExtra("locationId", locationId)
        startNativeActivity(intent)
    }

    fun openRadarActivity2() {
        val intent = Intent(requireContext(), RadarActivity::class.java)
        intent.putExtras(RadarFragment.createBaseArguments())
        startActivity(intent)
    }

    fun openHelp2() {
        HelpController(this).show()
    }

    fun openReportWeatherDialog() {
        ReportWeatherDialogFragment().show(childFragmentManager, REPORT_WEATHER_TAG)
    }

    fun openSubscriptionActivity2(splashState: Int) {
        if (debugLogging) Log2.debug(TAG, "openSubscriptionActivity2: splashState=$splashState")
        StoreNavigator.openUpgrade(requireContext(), true)
    }

    /**
     * Picks a photo for a new landscape in the gallery; the organizer then opens the photo in the
     * photo editor. A cancelled picker changes nothing.
     */
    fun openSaleImage() {
        startNativeActivity(ShareIntents.photoPickerIntent, REQUEST_PICK_PHOTO)
        activityResultController.registerListener(REQUEST_PICK_PHOTO, ObjectEventListener { result ->
            onAfterNativeActivityClosed2()
            val uri = result.data?.data
            if (result.success && uri != null) pritaVanController.onGalleryPhotoSelected(uri.toString())
        })
    }

    fun askForReview() {
        reviewRequester.requestReview(requireActivity()) {
            // Without the in-app review the store page is opened instead.
            StoreNavigator.openPlayStore(requireActivity())
        }
    }

    fun showShareDialog() {
        shareController.share()
    }

    fun setWallpaper() {
        val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
        intent.putExtra(
            WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
            ComponentName(requireContext(), "yo.wallpaper.Wallpaper")
        )
        startNativeActivity(intent)
    }

    /**
     * Takes a photo for a new landscape with the camera app, into a file of the app's; the
     * organizer then opens the photo in the photo editor.
     */
    fun takePicture() {
        val uri = CameraPhotoUris.createPhotoUri(requireContext()) ?: return
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
        startNativeActivity(intent, REQUEST_TAKE_PICTURE)
        activityResultController.registerListener(REQUEST_TAKE_PICTURE, ObjectEventListener { result ->
            onAfterNativeActivityClosed2()
            if (result.success) pritaVanController.onCameraPhotoTaken(uri.toString())
        })
    }

    fun openMiriVo(landscapeId: String, callback: () -> Unit) {
        pritaVanController.openOrganizer(Bundle().also { it.putString("landscapeId", landscapeId) }) {
            callback()
        }
    }

    // Location search

    fun openLocationSearchDefault() {
        openLocationSearch(false)
    }

    fun openLocationSearch(isInitialHomeSearch: Boolean = false) {
        if (isViewDestroyed || childFragmentManager.findFragmentByTag(LOCATION_SEARCH_TAG) != null) return
        onBeforeNativeWindowOpen2()
        val fragment = LocationSearchFragment.newInstance(isInitialHomeSearch, false)
        // The search says it is done through its search event; the window resumes then.
        fragment.searchEvent.listen { closeLocationSearch() }
        // A chosen place is applied to the app's locations (the window follows them), then the search closes.
        fragment.viewModel.resultFlag.listen {
            fragment.viewModel.applySelection(it as SelectionResult)
            closeLocationSearch()
        }
        childFragmentManager.beginTransaction()
            .add(R.id.main_content, fragment, LOCATION_SEARCH_TAG)
            .commitAllowingStateLoss()
    }

    private fun closeLocationSearch() {
        val fragment = childFragmentManager.findFragmentByTag(LOCATION_SEARCH_TAG) ?: return
        childFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
        onAfterNativePopupClosed2()
    }

    fun onLocationSearchFinish(result: LocationSearchResult) {
        closeLocationSearch()
        val locationId = result.locationId ?: return
        mainWindow.atomicSelectLocation(locationId, false)
    }

    fun onLocationSearchPermissionRequested(state: PermissionDialogState) {
        requestPermissions(state.permissions, state.callback)
    }

    /** Search opened an activity over itself: the window stays paused until it is back. */
    fun onOpenActivityFromLocationSearch(state: WindowTransitionState) {
        if (state.isOpen) onBeforeNativeWindowOpen2() else onAfterNativeActivityClosed2()
    }

    fun requestPermissions(permissions: Array<String>, callback: PermissionCallback) {
        val activity = requireActivity() as MainActivity
        activity.permissionHelper.requestPermissionsWithCallback(REQUEST_PERMISSIONS, permissions, callback)
    }

    // Landscapes and loading

    fun getPritaVanController(): PritaVanController = pritaVanController

    fun getOverflowMenuController(): OverflowMenuController = overflowMenuController

    fun getShareController(): ShareController = shareController

    fun getBackStackController(): LandscapeCardController = landscapeCardController

    fun getAlarmTask(): Task2? = landscapeOpenTask

    fun setWeatherController(task: Task2) {
        landscapeOpenTask = task
    }

    fun createFileTask(uri: Uri): ImportLandscapeTask = ImportLandscapeTask(uri, this)

    fun startLoadTask(builder: TaskBuilder, showProgress: Boolean) {
        if (showProgress) showProgress()
        // The task is built and started on the window's thread, as TaskBuilder asks.
        mainWindow.threadController.post { builder.build().start() }
    }

    private fun showProgress() {
        val root = view as? ViewGroup ?: return
        if (progressView != null) return
        progressView = android.widget.ProgressBar(requireContext()).also { root.addView(it) }
    }

    fun hideProgress() {
        val progress = progressView ?: return
        (progress.parent as? ViewGroup)?.removeView(progress)
        progressView = null
    }

    fun handleLoadError(error: RsError) {
        Log2.error(TAG, "load error: $error")
        if (isViewDestroyed) return
        Toast.makeText(requireContext(), Strings.localize("Error"), Toast.LENGTH_LONG).show()
    }

    fun restartScene() {
        mainWindow.resolveLocationAndLandscape(false)
    }

    // Tests

    fun getTestController(): TestController = testController

    fun getFiveStarDialogController(): RatingDialog = fiveStarDialogController

    fun setPendingTestAction(action: () -> Unit) {
        pendingTestAction = action
    }

    /** Runs the waiting test action once the window is ready. */
    fun handlePendingTestAction() {
        if (!isAppReady) return
        val action = pendingTestAction ?: return
        pendingTestAction = null
        action()
    }

    companion object {
        private const val TAG = "MainFragment"
        private const val LOCATION_SEARCH_TAG = "location_search"
        private const val REPORT_WEATHER_TAG = "report_weather"
        private const val REQUEST_NATIVE_ACTIVITY = 51
        private const val REQUEST_TAKE_PICTURE = 52
        private const val REQUEST_PERMISSIONS = 53
        private const val REQUEST_PICK_PHOTO = 54

        @JvmField
        var debugLogging = false
    }
}
