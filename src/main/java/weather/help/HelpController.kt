/*
 * Shows in-app help as a series of AlertDialogs, one for each page of a small page tree. show()
 * creates a fresh settings context and page tree, locks the orientation when the build allows it,
 * and opens the root list page. Tapping a list row opens that child page, and the back key walks
 * up through the parent links. Only one dialog is held at a time: a page swap dismisses the old
 * dialog after removing its dismiss listener, so the orientation unlock and closeEvent happen only
 * when the help really ends. Some pages hand off to settings screens, location search, a URL or a
 * support request.
 */
package weather.help

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.text.Html
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.activity.ActivityResultController
import app.flags.AppBuildInfo
import app.resources2.IconIds
import app.stations.LocationSettings
import app.telemetry.Analytics
import forecast.ForecastSettingsIntents
import i18n.Strings
import app.core.Log2
import app.debug.MainFragment
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.ui.AndroidImages
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.mp.R as MpR
import yo.weather.ui.mp.CurrentWeatherSettingsActivity

class HelpController(private val fragment: MainFragment) {
    /**
     * Holds the page dialog that is open now, or null between swaps and after the help is closed.
     */
    private var dialog: AlertDialog? = null
    private lateinit var rootPage: HelpPage
    /**
     * Dispatched with null when the help ends, either by a normal dismiss through dismissListener
     * or through dismissAndNotify. The two provider-change buttons leave without dispatching it.
     */
    val closeEvent = EventDispatcher()
    /**
     * Set by openPage before the dialog is shown. goBack reads it to find the parent, and a back
     * press at the root clears it.
     */
    private var currentPage: HelpPage? = null
    /**
     * Created in show(). The change listeners call applyChanges on it once the settings screen
     * returns, so show() must run before any of them fires.
     */
    private lateinit var weatherSettingsContext: LocationSettings


    /**
     * Fires only for dismissals that dismissDialog did not start, because dismissDialog detaches
     * it first.
     */
    private val dismissListener: DialogInterface.OnDismissListener = DialogInterface.OnDismissListener {
        unlockOrientation()
        closeEvent.dispatch(null)
    }

    /**
     * Leaves the help for the current-weather settings screen. It dismisses the dialog silently
     * and unlocks the orientation, but does not dispatch closeEvent.
     */
    private val currentChangeListener = View.OnClickListener {
        Analytics.logEvent("help_current_change", null)
        dismissDialog()
        unlockOrientation()
        val intent = Intent(fragment.context, CurrentWeatherSettingsActivity::class.java)
        intent.putExtra("allow_station_settings", false)
        val controller = fragment.getActivityResultController()
        // A new result listener is added on every click, and it removes itself when its result arrives.
        controller.resultEvent.addListener(object : ObjectEventListener<ActivityResultController.ActivityResult> {
            override fun onEvent(value: ActivityResultController.ActivityResult) {
                controller.resultEvent.removeListener(this)
                fragment.onAfterNativePopupClosed2()
                weatherSettingsContext.applyChanges()
            }
        })
        controller.startWithDefaultCode(fragment, intent)
    }

    /**
     * Does the same as currentChangeListener, but opens the forecast settings screen built with a
     * null argument.
     */
    private val forecastChangeListener = View.OnClickListener {
        Analytics.logEvent("help_forecast_change", null)
        dismissDialog()
        unlockOrientation()
        val intent = ForecastSettingsIntents.createIntent(null)
        val controller = fragment.getActivityResultController()
        controller.resultEvent.addListener(object : ObjectEventListener<ActivityResultController.ActivityResult> {
            override fun onEvent(value: ActivityResultController.ActivityResult) {
                controller.resultEvent.removeListener(this)
                fragment.onAfterNativePopupClosed2()
                weatherSettingsContext.applyChanges()
            }
        })
        controller.startWithDefaultCode(fragment, intent)
    }

    /**
     * Locks only when AppBuildInfo allows it, while unlockOrientation always resets. Unlocking is
     * therefore harmless even when nothing was locked.
     */
    private fun lockOrientation() {
        if (AppBuildInfo.isOrientationLockEnabled()) {
            Log2.info(TAG, "lockOrientation:")
            val activity = fragment.requireActivity()
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
        }
    }

    private fun unlockOrientation() {
        Log2.info(TAG, "unlockOrientationIfPossible:")
        val activity = fragment.requireActivity()
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    /**
     * Fills the builder with an explanation and a button that starts the location search.
     */
    private fun buildWrongLocationPage(builder: AlertDialog.Builder) {
        val view = LayoutInflater.from(fragment.requireActivity()).inflate(R.layout.help_page_text_with_action, null)
        (view.findViewById<View>(R.id.text) as TextView).text = (
            "\n            " +
                    Strings.localize("Unfortunately, automatic location search may be incorrect.") +
                    "\n            \n            " +
                    Strings.localize("Try to find your place manually.") +
                    "\n            "
        ).trimIndent()
        val button = view.findViewById<View>(R.id.button) as Button
        button.text = Strings.localize("Find your location")
        button.setOnClickListener(findLocationListener)
        builder.setView(view)
    }

    /**
     * Closes the help completely, including closeEvent, before the search opens, because this path
     * does not come back to the help.
     */
    private val findLocationListener = View.OnClickListener {
        Analytics.logEvent("help_wrong_location_search_home", null)
        dismissAndNotify()
        fragment.openLocationSearch(true)
    }

    /**
     * Performs by hand what dismissListener would have done, because dismissDialog removes that
     * listener first.
     */
    private fun dismissAndNotify() {
        dismissDialog()
        unlockOrientation()
        closeEvent.dispatch(null)
    }

    /**
     * The dismiss listener is cleared before dismiss(), so swapping pages or leaving through a
     * button does not unlock the orientation or fire closeEvent a second time. The field is nulled
     * so a later call does nothing.
     */
    private fun dismissDialog() {
        val dialog = dialog
        if (dialog != null) {
            dialog.setOnDismissListener(null)
            dialog.dismiss()
            this.dialog = null
        }
    }

    /**
     * Shows page.children as a list, in the order addChild added them. A tap opens that child
     * through openPage.
     */
    private fun buildListPage(builder: AlertDialog.Builder, page: HelpPage) {
        val titles = ArrayList<String?>()
        for (subPage in page.children) {
            titles.add(subPage.title)
        }
        val view = LayoutInflater.from(fragment.requireActivity()).inflate(R.layout.help_page_list, null)
        val listAdapter = object : BaseAdapter() {
            override fun getItem(position: Int): HelpPage {
                return page.children[position]
            }

            override fun getCount(): Int {
                return page.children.size
            }

            override fun getItemId(position: Int): Long {
                return position.toLong()
            }

            // Reuses convertView when the ListView supplies one and inflates a row only otherwise.
            override fun getView(i: Int, convertView: View?, viewGroup: ViewGroup): View {
                var view: View? = convertView
                if (view == null) {
                    view = LayoutInflater.from(fragment.requireActivity()).inflate(R.layout.help_page_list_item, viewGroup, false)
                }
                val item = getItem(i)
                val title = view.findViewById<View>(R.id.title) as TextView
                title.text = item.description
                val icon = view.findViewById<View>(R.id.icon) as ImageView
                // An iconRes of 0 makes the icon INVISIBLE rather than GONE, so rows without an
                // icon keep their text aligned with rows that have one.
                icon.visibility = if (item.iconRes == 0) View.INVISIBLE else View.VISIBLE
                if (item.iconRes > 0) {
                    icon.setImageResource(item.iconRes)
                }
                return view
            }
        }
        val listView = view.findViewById<View>(R.id.list) as ListView
        listView.adapter = listAdapter
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val subPage = page.children[position]
            openPage(subPage)
        }
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        builder.setView(view)
        // Only the root page has this id. Its action row appears only when email is available, and
        // it sends a support request after closing the help completely.
        if (page.pageId == PAGE_ID_TECH_SUPPORT) {
            val actionSection = view.findViewById<View>(R.id.action_section)
            actionSection.visibility = if (YoModel.isEmailAvailable) View.VISIBLE else View.GONE
            actionSection.setOnClickListener { e: View? ->
                Analytics.logEvent("report_issue", null)
                dismissAndNotify()
                fragment.getMainWindow().infoController.sendSupportRequest()
            }
            (view.findViewById<View>(R.id.icon) as ImageView).setImageResource(AndroidImages.get("send"))
            (view.findViewById<View>(R.id.title) as TextView).text = Strings.localize("Report issue")
        }
    }

    /**
     * Read from the main window each time it is used, so it follows whatever location the moment
     * context holds when the page is built.
     */
    private val location: Location
        get() = fragment.getMainWindow().momentContext.location

    private val locationTitle: String
        get() = fragment.getMainWindow().momentContext.location.requireMainInfo().formatTitle()

    /**
     * Builds the text with trimIndent. For example, "\n            A\n            \n
     * B\n            " drops its blank first and last lines and its common 12-space indent, giving
     * "A\n\nB".
     */
    private fun buildForecastPage(builder: AlertDialog.Builder) {
        val location = location
        val view = LayoutInflater.from(fragment.requireActivity()).inflate(R.layout.help_page_weather_provider, null)
        (view.findViewById<View>(R.id.text) as TextView).text = (
            "\n            " +
                    Strings.localize("Unfortunately, even today, scientists can't predict the weather with 100% accuracy.") +
                    "\n            \n            " +
                    Strings.localize("If the weather forecast is constantly wrong, try to change the weather service.") +
                    "\n            "
        ).trimIndent()
        // The provider id is resolved for this location's main id under the "forecast" key and
        // then turned into a display name. Html.fromHtml shows it in bold after the location
        // title.
        val weatherProviderId = WeatherManager.getProviderName("forecast", location.locationManager.resolveProviderId(location.mainId, "forecast"))
        (view.findViewById<View>(R.id.location) as TextView).text =
            Html.fromHtml(locationTitle + ". " + Strings.localize("Weather forecast") + ": " + "<b>" + weatherProviderId + "</b>")
        (view.findViewById<View>(R.id.provider) as TextView).visibility = View.GONE
        val button = view.findViewById<View>(R.id.button) as Button
        button.text = Strings.localize("Change")
        button.setOnClickListener(forecastChangeListener)
        builder.setView(view)
    }

    /**
     * Shows a generic list of reasons, or a warning when the current weather comes from a private
     * station. The labelled source is the private station's name in that case, and otherwise the
     * resolved "current" provider name.
     */
    private fun buildCurrentPage(builder: AlertDialog.Builder) {
        val location = location
        val view = LayoutInflater.from(fragment.requireActivity()).inflate(R.layout.help_page_weather_provider, null)
        val textView = view.findViewById<View>(R.id.text) as TextView
        // After trimIndent this becomes three lines: the lead sentence, then two lines starting
        // with "• ".
        val defaultText = (
            "\n            " +
                    Strings.localize("Usually, the weather doesn't match when:") +
                    "\n            • " +
                    Strings.localize("The closest weather station is far away.") +
                    "\n            • " +
                    Strings.localize("The weather often changes during the day.") +
                    "\n            "
        ).trimIndent()
        val stationInfo = location.requireMainInfo().stationInfo
        // A missing stationInfo counts as not private, so a location without station info shows
        // the generic text.
        val isPws = stationInfo?.isPws() ?: false
        if (isPws) {
            textView.text = Strings.localize("The weather is reported from a Private Weather Station.") +
                    " " +
                    Strings.localize("This station may not be reliable.") +
                    "\n" +
                    "\n" +
                    Strings.localize("We strongly advise you to change the weather source.")
        } else {
            textView.text = defaultText
        }
        var weatherProviderId: String? = WeatherManager.getProviderName("current", location.locationManager.resolveProviderId(location.mainId, "current"))
        if (isPws) {
            // This is reached only when isPws is true, which requires a non-null stationInfo, so
            // checkNotNull holds here.
            weatherProviderId = checkNotNull(stationInfo).name
        }
        (view.findViewById<View>(R.id.location) as TextView).text =
            Html.fromHtml(locationTitle + ". " + Strings.localize("Current weather") + ": " + "<b>" + weatherProviderId + "</b>")
        (view.findViewById<View>(R.id.provider) as TextView).visibility = View.GONE
        val button = view.findViewById<View>(R.id.button) as Button
        button.text = Strings.localize("Change")
        button.setOnClickListener(currentChangeListener)
        builder.setView(view)
    }

    /**
     * Closes the previous dialog silently first, so at most one help dialog exists at any time.
     */
    private fun openPage(page: HelpPage) {
        Log2.info(TAG, "openPage: $page")
        dismissDialog()
        // The widget page opens a URL instead of a dialog and then ends the help completely.
        if (page.pageId == PAGE_ID_TECH_WIDGET) {
            Analytics.logEvent("help_widget_update_problem", null)
            AppBuildInfo.openUrl("https://support.example/widget-not-updating")
            dismissAndNotify()
            return
        }
        val builder = AlertDialog.Builder(fragment.requireActivity())
        if (!TextUtils.isEmpty(page.title)) {
            builder.setTitle(page.title)
        }
        // Special pages are picked by pageId before layout is checked. The root page's id matches
        // none of them, so it falls through to the list layout.
        if (page.pageId == PAGE_ID_WEATHER_CURRENT) {
            Analytics.logEvent("help_current", null)
            buildCurrentPage(builder)
        } else if (page.pageId == PAGE_ID_WEATHER_FORECAST) {
            Analytics.logEvent("help_forecast", null)
            buildForecastPage(builder)
        } else if (page.pageId == PAGE_ID_WRONG_LOCATION) {
            Analytics.logEvent("help_wrong_location", null)
            buildWrongLocationPage(builder)
        } else if (page.layout == LAYOUT_LIST) {
            buildListPage(builder, page)
        }
        // Returning false leaves the key unconsumed, so the dialog's own back handling still runs
        // after goBack. At the root, goBack only clears currentPage.
        builder.setOnKeyListener { dialog: DialogInterface?, keyCode: Int, event: KeyEvent ->
            if (event.action == KeyEvent.ACTION_UP && event.keyCode == KeyEvent.KEYCODE_BACK) {
                goBack()
            }
            false
        }
        val d = builder.create()
        // The immersive flag is added to the decor view before show(), so the dialog keeps
        // full-screen activities hidden.
        if (YoModel.toForceFullScreenActivities) {
            val decorView = checkNotNull(d.window).decorView
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE
        }
        d.setOnDismissListener { e: DialogInterface ->
            Log2.info(TAG, "onDismiss: $page")
            if (currentPage == page || currentPage == null) {
                unlockOrientation()
            }
        }
        // Replaces the listener set just above.
        d.setOnDismissListener(dismissListener)
        // currentPage is set before show(), and dialog is set after it. The next dismissDialog
        // then finds this dialog.
        currentPage = page
        d.show()
        dialog = d
    }

    /**
     * Reopening the parent goes through openPage, so the parent page is rebuilt each time and its
     * analytics event is logged again.
     */
    private fun goBack() {
        val page = currentPage ?: return
        val parentPage = page.parent
        if (parentPage == null) {
            currentPage = null
            return
        }
        openPage(parentPage)
    }

    /**
     * Rebuilt on each show(), so the geolocation and widget-help conditions are read again each
     * time. The root is a list, and each child is a static page with its description used as the
     * row text.
     */
    private fun buildPages() {
        rootPage = HelpPage()
        rootPage.pageId = PAGE_ID_TECH_SUPPORT
        rootPage.layout = LAYOUT_LIST
        rootPage.title = Strings.localize("What happened?")

        val title = Strings.localize("Weather on screen doesn't match weather outside")
        val page = HelpPage()
        page.pageId = PAGE_ID_WEATHER_CURRENT
        page.layout = LAYOUT_STATIC
        page.title = title
        page.description = title
        page.iconRes = MpR.drawable.ic_cloud_queue_grey_24dp
        rootPage.addChild(page)

        val title1 = Strings.localize("Forecast doesn't come true")
        val page1 = HelpPage()
        page1.pageId = PAGE_ID_WEATHER_FORECAST
        page1.layout = LAYOUT_STATIC
        page1.title = title1
        page1.description = title1
        page1.iconRes = MpR.drawable.ic_cloud_queue_grey_24dp
        rootPage.addChild(page1)

        // The wrong-location page is added only when geolocation is enabled, since only then can
        // the location have been found automatically.
        if (YoModel.locationManager.isGeoLocationEnabled) {
            val title2 = Strings.localize("Location is wrong")
            val page2 = HelpPage()
            page2.pageId = PAGE_ID_WRONG_LOCATION
            page2.layout = LAYOUT_STATIC
            page2.title = title2
            page2.description = title2
            page2.iconRes = IconIds.icon50
            rootPage.addChild(page2)
        }

        if (Strings.isWidgetHelpAvailable()) {
            // Unlike the other titles, this one is a fixed literal and does not go through
            // Strings.localize. It sets no iconRes, so its row icon is hidden.
            val title3 = "Видж"+"ет не обновляется"
            val page3 = HelpPage()
            page3.pageId = PAGE_ID_TECH_WIDGET
            page3.layout = LAYOUT_STATIC
            page3.title = title3
            page3.description = title3
            rootPage.addChild(page3)
        }
    }

    /**
     * The order matters: the settings context must exist before any change button can be used, and
     * the page tree must exist before openPage(rootPage).
     */
    fun show() {
        Analytics.logEvent("help_open", null)
        weatherSettingsContext = LocationSettings()
        weatherSettingsContext.reloadSelectedLocation()
        buildPages()
        lockOrientation()
        openPage(rootPage)
    }

    fun release() {
    }

    /**
     * A node in the help tree. layout picks how a generic page is drawn, and pageId picks special
     * handling.
     */
    private class HelpPage {
        var pageId: Int = 0
        var layout: Int = 0
        var title: String? = null
        var iconRes: Int = 0
        /**
         * Set only by addChild, so only pages added through addChild have a parent, and only the
         * root has none.
         */
        var parent: HelpPage? = null
            private set
        var description: String? = null

        val children: ArrayList<HelpPage> = ArrayList<HelpPage>()

        /**
         * Adds the child at the end of children, which fixes its list position, and links it back
         * to this page.
         */
        fun addChild(page: HelpPage) {
            children.add(page)
            page.parent = this
        }

        override fun toString(): String {
            // Adds the layout and title to the default object string, for example ": type=1,
            // title=What happened?".
            return super.toString() + String.format(": type=%d, title=%s", layout, title)
        }
    }

    companion object {
        /**
         * The layout values share numbers with the page ids, but the two are stored in separate
         * fields and never compared with each other.
         */
        private const val LAYOUT_STATIC = 2
        private const val LAYOUT_LIST = 1

        private const val PAGE_ID_WEATHER_CURRENT = 2
        private const val PAGE_ID_WEATHER_FORECAST = 3
        private const val PAGE_ID_WRONG_LOCATION = 4
        private const val PAGE_ID_TECH_WIDGET = 5
        /**
         * The root page's id. buildListPage checks for it to show the support action row.
         */
        private const val PAGE_ID_TECH_SUPPORT = 100

        private const val TAG = "HelpController"
    }
}
