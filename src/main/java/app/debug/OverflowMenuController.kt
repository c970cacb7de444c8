/*
 * Builds and shows the main screen's overflow popup menu and routes its clicks to actions on the
 * fragment, its main window and shared models. open first refreshes MenuViewModel through
 * updateMenuState. It then inflates the layout, wires three tiles to onClick and the list to
 * onItemClick, sizes the list with measureMaxWidth and shows a PopupWindow at a top corner.
 * popupWindow is non-null while a menu is held. Click handlers and the orientation listener close
 * it through dismissPopup, which also refreshes system UI. captureThread is set by open and
 * cleared by removeOrientationListener.
 */
package app.debug

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Adapter
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.Toast

import androidx.lifecycle.ViewModelProvider
import home.Vec2

import app.activity.MenuItem2
import app.activity.MenuViewModel
import app.flags.AppBuildInfo
import app.core.Clock
import app.core.Log2
import app.telemetry.Analytics
import app.telemetry.CrashReporting
import app.time.TimeUtils

import rs.lib.android.PopupUtils
import i18n.Strings
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.thread.ThreadController

import store.StoreNavigator

import yo.activity.MainActivity
import yo.app.R
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.options.GeneralOptions

/**
 * Implements View.OnClickListener so the refresh, alarm and surprise tiles can all share this
 * object as their click handler.
 */
class OverflowMenuController(val fragment: MainFragment) : View.OnClickListener {
    companion object {
        /**
         * Measures the largest width any view from the given Adapter would have.
         * This really is the largest width the adapter contains, ignoring the parent's size or in fact
         * the size of everything else. It is a helper for Lists/Adapter with width=wrap_content settings.
         */
        fun measureMaxWidth(context: Context, adapter: Adapter): Int {
            var maxWidth = 0
            var view: View? = null
            // A throwaway parent, so getView can create item views with layout params as it would
            // inside a real list.
            val parent: ViewGroup = FrameLayout(context)
            val itemCount = adapter.getCount()
            for (i in 0..<itemCount) {
                // Passing the previous view back as convertView lets the adapter reuse one view
                // for every row instead of inflating each one.
                view = adapter.getView(i, view, parent)
                // UNSPECIFIED imposes no limit, so each row reports its natural width. With an
                // empty adapter the loop never runs and the result is 0.
                view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                val itemWidth = view.getMeasuredWidth()
                if (itemWidth > maxWidth) {
                    maxWidth = itemWidth
                }
            }
            return maxWidth
        }
    }

    private var popupWindow: PopupWindow? = null
    private var captureThread: ThreadController? = null
    val viewModel: MenuViewModel
    /**
     * Starts at 0, so the first config event that carries portrait or landscape counts as a change
     * and closes any open popup.
     */
    private var orientation = 0
    /**
     * Both helpers receive this controller, so their own actions can reach the fragment and
     * activity through it.
     */
    private val debugActions = DebugMenu(this)
    private val surpriseAction = SurpriseMenuController(this)


    /**
     * Listens to MainActivity config changes; any change that leaves orientation the same is
     * ignored.
     */
    private val orientationListener = ObjectEventListener<Any?> { event ->
        val vec = event as Vec2
        val newOrientation = vec.configuration.orientation
        if (orientation != newOrientation) {
            orientation = newOrientation
            if (popupWindow != null) {
                dismissPopup()
            }
        }
    }

    val activity: Activity get() {
        // requireActivity throws IllegalStateException when the fragment is not attached, so every
        // use of this property needs an attached fragment.
        return fragment.requireActivity()
    }

    init {
        val activity = activity
        // Only a MainActivity exposes configChanges; under any other activity, rotation does not
        // close the popup.
        if (activity is MainActivity) {
            activity.configChanges.add((orientationListener))
        }
        // The view model is scoped to the fragment's ViewModelStore, so its state outlives this
        // controller as long as the fragment does.
        viewModel = ViewModelProvider(fragment).get(MenuViewModel::class.java)
    }

    private fun dismissPopup() {
        popupWindow?.dismiss()
        popupWindow = null
        // Runs after every dismissal, since the popup can change how the system bars are shown.
        fragment.updateSystemUi()
    }

    private fun getChatUrl(): String? {
        val nativeId = fragment.mainWindow.model.location.mainResolvedId
        // Maps the main location's resolved id to a city id and strips it; an id with no entry
        // below yields null.
        val stripped = LocationId.stripGnOrNull(YoModel.locationManager.resolveCityIdOrNull(nativeId))
        return when (stripped) {
            "703448" -> "https://t.me/joinchat/example-chat-1"
            "524901" -> "https://t.me/joinchat/example-chat-2"
            "498817" -> "https://t.me/joinchat/example-chat-3"
            else -> null
        }
    }

    private fun updateMenuState() {
        val mainWindow = fragment.mainWindow
        val info = mainWindow.glView.landscapeContainer.landscape.info
        // The landscape item is disabled when no landscape info is loaded or when its manifest
        // type is "picture".
        val landscapeButtonEnabled = info != null && info.manifest.type != "picture"
        viewModel.landscapeButtonEnabled = landscapeButtonEnabled
        viewModel.cloudy = mainWindow.isCloudy
        viewModel.isRadarAvailable = mainWindow.nativeUi.isRadarAvailable()
        viewModel.setWallpaperSupported(mainWindow.nativeUi.isWallpaperAvailable())
        // Throws IllegalStateException if the fragment has no main location info, so the menu
        // cannot be built without one.
        viewModel.locationInfo = checkNotNull(fragment.mainLocationInfo)
        val activity = activity
        viewModel.orientation = activity.resources.configuration.orientation
        // Called last so the items are rebuilt from all the flags set above.
        viewModel.updateItems()
    }

    /**
     * Also clears captureThread, so a later video_capture click posts nothing.
     */
    fun removeOrientationListener() {
        val activity = activity
        if (activity is MainActivity) {
            // Without this removal, MainActivity keeps a reference to the listener and through it
            // to this controller and fragment.
            activity.configChanges.remove((orientationListener))
        }
        captureThread = null
    }

    fun openAlarmSettings() {
        Log2.log("OverflowMenuController.onAlarmSettings()")
        AlarmListActivity.launch(activity)
    }

    private fun share() {
        val d = HashMap<String, String?>()
        d["name"] = "menu_share"
        Analytics.logEvent("action", d)
        fragment.showShareDialog()
    }

    private fun updateWeather() {
        Log2.log("OverflowMenuController.onUpdateWeather()")
        val d = HashMap<String, String?>()
        d["name"] = "menu_update_weather"
        Analytics.logEvent("action", d)
        fragment.mainWindow.model.location.weather.loadWeather(true)
    }

    private fun onPopupDismissed() {
        dismissPopup()
    }

    private fun openChat() {
        val url = getChatUrl()
        if (url == null) {
            // A missing url is only reported; the menu click then does nothing beyond closing the
            // popup.
            CrashReporting.reportError(IllegalStateException("chat url is null"))
            return
        }
        AppBuildInfo.openUrl(url)
    }

    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.refresh) {
            // Each tile closes the popup before its action, so a dialog or activity it opens is
            // not left under the menu.
            dismissPopup()
            updateWeather()
        } else if (id == R.id.alarm) {
            dismissPopup()
            openAlarmSettings()
        } else if (id == R.id.surprise) {
            dismissPopup()
            surpriseAction.showSurpriseMenu()
        }
    }

    private val itemClickListener = AdapterView.OnItemClickListener { parent, view, position, id -> onItemClick(parent, view, position, id) }

    private fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The position indexes the item list that open passed to OverflowMenuAdapter, so the
        // adapter rows and the model must stay in the same order.
        val menuItem: MenuItem2 = viewModel.items[position]
        // Items of type 1 do not react to clicks
        if (menuItem.kind == 1) {
            return
        }

        val name = menuItem.id

        val mainWindow = fragment.mainWindow
        // Item ids are distinct strings, so at most one of the following ifs and when branches
        // runs for a click.
        if (name == "radar") {
            Analytics.logEvent("radar_menu_action", null)
            fragment.mainWindow.nativeUi.openRadar()
        }

        if (name == "store_shots") {
            mainWindow.storeShotsController.open()
        }

        when (name) {
            "video_capture" -> {
                // Nothing runs while captureThread is null. removeOrientationListener sets it to
                // null.
                captureThread?.post { mainWindow.videoCaptureController.start() }
            }
            "chat" -> {
                openChat()
            }
            "location_search" -> {
                fragment.openLocationSearchDefault()
            }
            "weather" -> {
                fragment.openWeatherSettings2()
            }
            "landscape" -> {
                val d = HashMap<String, String?>()
                d["name"] = "menu_open_landscape"
                Analytics.logEvent("action", d)
                Analytics.logEvent("landscape_menu_action", null)
                fragment.mainWindow.openPritaVan()
            }
            "report_weather" -> {
                fragment.openReportWeatherDialog()
            }
        }
        if (name == "settings") {
            fragment.openOptionsActivity()
        }
        when (name) {
            "help" -> {
                fragment.openHelp2()
            }
            "rate" -> {
                val d = HashMap<String, String?>()
                d["name"] = "menu_rate"
                Analytics.logEvent("action", d)
                GeneralOptions.rateClickedGmt = TimeUtils.currentGmt()
                // A remote config flag selects the flow: false asks for a review directly, true
                // shows the five-star dialog instead.
                val fiveStarTrick = YoModel.remoteConfig.getBoolean("five_star_trick")
                if (!fiveStarTrick) {
                    fragment.askForReview()
                    return
                }
                fragment.fiveStarDialogController.show()
            }
            "update_weather" -> {
                updateWeather()
            }
            "share" -> {
                share()
            }
            "wallpaper" -> {
                val d = HashMap<String, String?>()
                d["name"] = "menu_open_wallpaper"
                Analytics.logEvent("action", d)
                fragment.setWallpaper()
            }
            "buy_unlimited" -> {
                if (YoModel.licenseManager.isSaleMode) {
                    StoreNavigator.openUpgrade(fragment.requireActivity(), false)
                } else {
                    val d = hashMapOf(
                        "label" to (menuItem.detail ?: "")
                    )
                    Analytics.logEvent("menu_buy_unlimited_click", d)
                    StoreNavigator.openStore(fragment.requireActivity(), 0, 22)
                }
            }
            "notification" -> {
                val actualUrl = YoModel.remoteConfig.getString("overflow_notification_url")
                // With no configured url nothing opens, and the popup is only closed.
                if (actualUrl != null) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(actualUrl)
                    try {
                        activity.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(activity, Strings.get("Error"), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        if (name == "test") {
            val testController = fragment.testController
            testController.runTests()
        }
        if (name == "debug") {
            debugActions.show()
        }
        // Shared exit for branches that do not return early.
        dismissPopup()
    }

    fun open() {
        Log2.log("OverflowMenuController.open()")
        // Runs before the duplicate check, so the model is refreshed even when the call is
        // rejected.
        updateMenuState()
        if (popupWindow != null) {
            CrashReporting.reportError(IllegalStateException("Popup menu is already open"))
            return
        }

        val t = Clock.getInstance()
        t.flush()
        val inflater = fragment.layoutInflater
        val popupView = inflater.inflate(R.layout.overflow_menu_layout, null as ViewGroup?)

        val refreshTile = popupView.findViewById<View>(R.id.refresh)
        refreshTile.setOnClickListener(this)
        val clockTile = popupView.findViewById<View>(R.id.alarm)
        // The alarm tile is removed from layout entirely when alarm clocks are unsupported, not
        // just hidden.
        clockTile.visibility = if (YoModel.isAlarmClockSupported) View.VISIBLE else View.GONE
        clockTile.setOnClickListener(this)
        val surpriseTile = popupView.findViewById<View>(R.id.surprise)
        surpriseTile.setOnClickListener(this)
        val listView = popupView.findViewById<ListView>(R.id.overflow_menu_list)
        val adapter = OverflowMenuAdapter(activity, viewModel.items)
        listView.setAdapter(adapter)
        listView.setOnItemClickListener(this.itemClickListener)
        // Set here so a later video_capture click has a thread to post to.
        captureThread = fragment.mainWindow.threadController
        val maxWidth = measureMaxWidth(activity, adapter)
        val fraction = 1.05f
        // Adds 5% of slack to the widest row: a widest row of 200 px gives a list width of 210 px.
        listView.layoutParams.width = (maxWidth * fraction).toInt()

        val window: PopupWindow = PopupWindow(fragment.activity)
        window.setContentView(popupView)
        window.width = 500
        window.height = 500
        window.isFocusable = true
        window.setBackgroundDrawable(fragment.requireActivity().resources.getDrawable(R.drawable.overflow_rect))
        window.isOutsideTouchable = true

        PopupUtils.setElevation(window, 8.0f)
        val width = WindowManager.LayoutParams.WRAP_CONTENT
        val height = WindowManager.LayoutParams.WRAP_CONTENT
        // WRAP_CONTENT specs are sent to the window manager in place of the fixed 500×500 size set
        // above, so the popup fits its content.
        window.setWindowLayoutMode(width, height)
        // Closing by outside touch or back also runs dismissPopup, so popupWindow is cleared
        // however the menu closes.
        window.setOnDismissListener { this.onPopupDismissed() }
        val view = fragment.requireActivity().findViewById<View>(R.id.main_content)
        val factor = 4.0f

        val s = fragment.requireActivity().resources
        // Four density-independent pixels in device pixels, truncated: at density 2.75 the offset
        // is 11 px, at 1.5 it is 6 px.
        val dp = (factor * s.displayMetrics.density).toInt()
        window.animationStyle = R.style.PopupAnimation
        try {
            // The popup anchors to the top corner at the end of the reading direction (left for
            // RTL, right otherwise), offset by dp both ways.
            window.showAtLocation(view, Gravity.TOP or if (Strings.isRtl) Gravity.LEFT else Gravity.RIGHT, dp, dp)
        } catch (e: Exception) {
            // A failure to show is logged and not rethrown, and execution continues to the lines
            // below.
            Log2.error(e)
        }

        popupWindow = window
        RewardedVideoWithFallbackViewModel.requestAdOwnersToLoad()
    }
}
