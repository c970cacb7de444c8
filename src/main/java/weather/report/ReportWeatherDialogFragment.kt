/*
 * Shows a dialog where the user picks one of seven weather types and a keep interval, then sends a
 * weather report. Picking an item stores it at once in WeatherManager.userWeather, with the keep
 * interval as its expiration age. Tapping the selected item again clears it and cancels report
 * work. Send builds a WeatherWorkData from the selection, the interval and either the geolocation
 * or the home location, then enqueues it with ReportWeatherWorker. doCreateDialog must run first:
 * it creates rootView, restores an unexpired stored selection and calls buildLayout, which
 * rebuilds every view from the fields and runs again when the orientation changes.
 */
package weather.report

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.activity.BaseDialogFragment
import app.telemetry.Analytics
import app.time.TimeUtils
import astro.MoonEphemeris
import i18n.Strings
import app.resources2.IconIds
import reportweather.ReportWeatherAdapter
import reportweather.ReportWeatherItem
import v4.Logger
import yo.app.R
import yo.host.worker.ReportWeatherWorker
import yo.host.worker.WeatherWorkData
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.UserWeatherOptions
import yo.lib.mp.model.weather.UserWeather
import yo.lib.mp.model.weather.WeatherManager

class ReportWeatherDialogFragment : BaseDialogFragment() {
    /**
     * Orientation the layout was last built for; onConfigurationChanged rebuilds only when the new
     * one differs.
     */
    private var orientation: Int = 0
    /**
     * Frame that holds the inflated layout; it is created in doCreateDialog, so the view getters
     * below throw if read before that.
     */
    lateinit private var rootView: ViewGroup

    /**
     * Shared by every isExpiredAt call; each call sets the moment first, because setTime changes
     * its state.
     */
    private val timeHelper = MoonEphemeris()
    /**
     * The order of this list defines what selectedIndex means, and its size (seven) is the
     * landscape column count.
     */
    private val weatherItems: List<ReportWeatherItem> =
                    listOf(
                            ReportWeatherItem("rain"),
                            ReportWeatherItem("overcast"),
                            ReportWeatherItem("partlyCloudy"),
                            ReportWeatherItem("clear"),
                            ReportWeatherItem("thunderstorm").apply { icon = IconIds.icon38 },
                            ReportWeatherItem("snow"),
                            ReportWeatherItem("snowAndRain"))

    /**
     * Parallel to intervalsMs: index 1 is the label "30 m" and 1,800,000 ms.
     */
    private val intervalLabels: Array<String> = kotlin.arrayOf("15 " + Strings.localize("m"),
            "30 " + Strings.localize("m"),
            "1 " + Strings.localize("h"))

    private val intervalsMs = arrayOf(15 * 60 * 1000L, 30 * 60 * 1000L, 60 * 60 * 1000L)
    /**
     * Index into both interval arrays; buildLayout restores it from
     * UserWeatherOptions.keepWeatherMs.
     */
    private var keepIntervalIndex: Int = 0

    private val keepIntervalMs: Long
        get() = intervalsMs[keepIntervalIndex]

    /**
     * Looked up on each access, so it refers to the views of the current inflated layout.
     */
    private val sendButton: Button
        get() = rootView.findViewById(R.id.button)

    /**
     * -1 means no selection; otherwise it is an index into weatherItems.
     */
    private var selectedIndex = -1
    private var selectionChanged = false
    private val userWeather = UserWeather()
    private val locationManager: LocationManager
        get() = YoModel.locationManager
    /**
     * Set to true once sendReport has enqueued the report.
     */
    @JvmField
    var sent = false
    @JvmField
    var onDismissListener: DialogInterface.OnDismissListener? = null

    /**
     * Resolves the home id on every read, so it follows changes to the home location.
     */
    private val homeLocationInfo: LocationInfo
        get() {
            val locationManager = locationManager
            val homeId = locationManager.resolveHomeId()
            return LocationInfoCollection.get(homeId)
        }

    private val descriptionView: TextView?
        get() = rootView.findViewById(R.id.weather_description)

    private val recyclerView: RecyclerView
        get() = rootView.findViewById(R.id.recycler_view)

    /**
     * True when the ephemeris gives a negative altitude for the location's earth position at
     * moment.
     */
    fun isExpiredAt(moment: Long, locationInfo: LocationInfo): Boolean {
        timeHelper.setTime(moment)
        val position = timeHelper.topocentricPosition(locationInfo.earthPosition)
        return (position.altitude < 0)
    }

    fun isExpiredNow(): Boolean {
        val locationInfo = homeLocationInfo
        return isExpiredAt(TimeUtils.nowMillis(), locationInfo)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        Logger.log(TAG, "onConfigurationChanged")
        // Rebuilds only on an orientation change, so the grid's column count fits; the selection
        // survives because buildLayout reapplies selectedIndex.
        if (orientation != newConfig.orientation) {
            buildLayout()
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onDestroy() {
        Logger.log(TAG, "onDestroy:")
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                onDestroyDelayed()
            }
        })
        super.onDestroy()
    }

    private fun onDestroyDelayed() {
    }

    override fun onDestroyView() {
        Logger.log(TAG, "onDestroyView:")
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The external listener runs after the base class has handled the dismissal.
        onDismissListener?.onDismiss(dialog)
        Logger.log(TAG, "onDismiss")
    }

    /**
     * A new item is selected and stored at once; tapping the already selected item clears the
     * selection, clears the stored user weather and cancels report work.
     */
    private fun onWeatherItemClick(it: ReportWeatherItem) {
        val index = weatherItems.indexOf(it)
        val selected = index != selectedIndex
        Logger.log(TAG, "onWeatherItemClick: $index, selected=$selected")

        if (selected) {
            selectWeatherItem(it)
            saveSelection()
        }
        else {
            clearSelection()
            WeatherManager.userWeather.clear()
            val context = requireContext()
            ReportWeatherWorker.cancel(context)
        }
    }

    /**
     * Returns to the empty state: default prompt, no item marked, selectedIndex -1 and Send
     * disabled.
     */
    private fun clearSelection() {
        resetDescription()

        for (item in weatherItems) {
            item.apply { selected = false }
        }

        recyclerView.adapter?.notifyDataSetChanged()
        selectionChanged = false
        selectedIndex = -1
        sendButton.isEnabled = false
    }

    private fun resetDescription() {
        descriptionView?.text = Strings.localize("What is the weather outside?")
        descriptionView?.setTypeface(null, Typeface.NORMAL)
        descriptionView?.gravity = Gravity.START
    }

    /**
     * Marks only the given item as selected, comparing by identity, enables Send and redraws the
     * whole list.
     */
    private fun selectWeatherItem(it: ReportWeatherItem) {
        descriptionView?.text = it.label

        descriptionView?.gravity = Gravity.CENTER_HORIZONTAL
        descriptionView?.setTypeface(null, Typeface.BOLD)

        val index = weatherItems.indexOf(it)
        // Compares against the previous index before overwriting it.
        selectionChanged = (index != selectedIndex)
        selectedIndex = index
        Logger.log(TAG, "selectWeatherItem: $index")

        for (item in weatherItems) {
            val selected = (item === it)
            item.apply { this.selected = selected }
            if (selected) {
                sendButton.isEnabled = true
            }
        }

        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Needs a selection; Send is enabled only after selectWeatherItem, so an index of -1 here
     * makes check throw IllegalStateException.
     */
    private fun sendReport() {
        Analytics.logEvent("ugc_weather_send", null)
        val selection = selectedIndex
        check(selection >= 0) { "Selection must me positive or 0" }
        Logger.log(TAG, "onSend: $selection")
        val context = requireActivity()
        val work = WeatherWorkData()
        work.weather = weatherItems[selection].weatherId
        work.holdForMillis = keepIntervalMs
        // Raises the stored report count by one for each report sent.
        val count = UserWeatherOptions.reportCount
        UserWeatherOptions.reportCount = count + 1
        work.utcObserved = TimeUtils.nowMillis()
        // With geolocation, the report uses its coordinates and accuracy and no location id.
        // Otherwise it uses the home location's coordinates and elevation, NaN accuracy and the
        // home id.
        if (locationManager.isGeoLocationEnabled) {
            val info = locationManager.geoLocationInfo
            work.lat = info.latitude
            work.lon = info.longitude
            work.altitude = info.altitude
            work.accuracy = info.accuracy
            work.locationId = null
        } else {
            val homeId = locationManager.resolveHomeId()
            val locationInfo = LocationInfoCollection.get(homeId)
            work.lat = locationInfo.earthPosition.latitude.toDouble()
            work.lon = locationInfo.earthPosition.longitude.toDouble()
            work.altitude = locationInfo.serverInfo.elevation
            work.accuracy = Float.NaN
            work.locationId = homeId

        }
        // Logs the observation time in GMT together with the position sent.
        val gmt = TimeUtils.formatGmt(work.utcObserved)
        Logger.log(TAG, "\n" +
                "gmt=" + gmt + "\n" +
                "lat=" + LocationManager.formatEarthCoordinateOrNull(work.lat) + "\n" +
                "lon=" + LocationManager.formatEarthCoordinateOrNull(work.lon) + "\n" +
                "altitude=" + LocationManager.formatEarthCoordinateOrNull(work.altitude) + "\n" +
                "accuracy=" + work.accuracy +  "\n" +
                "locationId=" + work.locationId)
        // The work is enqueued before sent is set; the Send click then dismisses the dialog.
        ReportWeatherWorker.enqueue(context, work)
        sent = true
    }

    /**
     * Choosing an interval updates both the index and the stored keepWeatherMs, then refreshes the
     * label. The new interval reaches userWeather the next time saveSelection runs, and the report
     * at send time.
     */
    private fun showIntervalDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setSingleChoiceItems(intervalLabels, keepIntervalIndex, object:DialogInterface.OnClickListener{
            override fun onClick(dialog: DialogInterface, index: Int) {
                keepIntervalIndex = index
                UserWeatherOptions.keepWeatherMs = intervalsMs[index]
                updateKeepSection()
                dialog.dismiss()
            }
        })
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Rewires the listener and texts on every call, because buildLayout inflates new views each
     * time.
     */
    private fun updateKeepSection() {
        (rootView.findViewById<View>(R.id.keep_weather_section)).setOnClickListener({
            showIntervalDialog()
        })
        (rootView.findViewById<TextView>(R.id.keep_weather_label)).apply {
            text = Strings.localize("Keep the weather for")
        }

        (rootView.findViewById<TextView>(R.id.keep_weather_interval)).apply {
            text = intervalLabels[keepIntervalIndex]
        }
    }

    /**
     * Empties rootView and inflates a new layout, then reapplies state from the fields. Send
     * starts disabled, the grid has four columns in portrait or one per item in landscape, and the
     * selection and keep interval are restored.
     */
    private fun buildLayout() {
        val context = requireActivity()
        orientation = context.resources.configuration.orientation
        // Drops the old layout, so findViewById finds only views from the new inflation.
        rootView.removeAllViews()
        LayoutInflater.from(context).inflate(R.layout.report_weather_dialog, null, false).apply {
            this@ReportWeatherDialogFragment.rootView.addView(this)
        }

        sendButton.apply {
            isEnabled = false
            text = Strings.localize("Send")
            setOnClickListener {
                sendReport()
                // sendReport runs before dismissal, so the report is enqueued before onDismiss
                // reaches the listener.
                dialog?.dismiss()
            }
        }

        (rootView.findViewById<TextView>(R.id.title)).apply {
            text = Strings.localize("Help YoWindow.")
        }

        resetDescription()

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Four columns lay the seven items out as rows of four and three.
            recyclerView.layoutManager = StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL)
        } else {
            recyclerView.layoutManager = StaggeredGridLayoutManager(weatherItems.size, StaggeredGridLayoutManager.VERTICAL)
        }
        recyclerView.adapter = ReportWeatherAdapter(weatherItems).apply {
            onItemClick = { onWeatherItemClick(it) }
        }

        // Reapplies the selection after the rebuild; this also enables Send again.
        if (selectedIndex != -1) {
            selectWeatherItem(weatherItems[selectedIndex])
        }

        val ms = UserWeatherOptions.keepWeatherMs
        // indexOf returns -1 when the stored value is not one of the three intervals; that -1
        // falls back to the first interval.
        val indexOfKeepIntervalIndex = intervalsMs.indexOf(ms)
        keepIntervalIndex = if (indexOfKeepIntervalIndex != -1) indexOfKeepIntervalIndex else 0
        updateKeepSection()
    }

    /**
     * Order matters: the items' enabled state and selectedIndex must be set before buildLayout,
     * which reads both.
     */
    override fun doCreateDialog(savedInstanceState: Bundle?): Dialog {
        Analytics.logEvent("ugc_weather_dialog_open", null)
        for (item in weatherItems) {
            // All items get the same enabled (night) state, read from the home location's ephemeris
            // at the time the dialog opens; it picks the night icons, and every item can be picked.
            item.apply { enabled = isExpiredNow() }
        }

        val weather = WeatherManager.userWeather
        // An item is preselected only when the stored weather is unexpired and its id matches one
        // of the items.
        if (!weather.isExpired()) {
            val weatherId = weather.weatherId
            if (weatherId != null) {
                val selected = weatherItems.firstOrNull { it.weatherId == weatherId }
                if (selected != null) {
                    selectedIndex = weatherItems.indexOf(selected)
                }
            }
        }
        // Fills this fragment's own UserWeather from the shared one.
        userWeather.setContent(weather)

        val context = requireActivity()
        val builder: androidx.appcompat.app.AlertDialog.Builder
        builder = androidx.appcompat.app.AlertDialog.Builder(context)

        // rootView must exist before buildLayout inflates into it.
        rootView = FrameLayout(context)

        buildLayout()

        builder.setView(rootView)
        builder.setCancelable(true)
        val dialog = builder.create()

        // Clearing FLAG_DIM_BEHIND leaves the content behind the dialog undimmed.
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        return dialog
    }

    /**
     * Writes the selected weather id to the shared user weather, with the current keep interval as
     * its expiration age, then applies it; does nothing when there is no selection.
     */
    private fun saveSelection() {
        if (selectedIndex == -1) return

        val weather = WeatherManager.userWeather
        val userReportItem = weatherItems[selectedIndex]
        weather.expirationAgeMs = keepIntervalMs
        weather.selectWeatherId(userReportItem.weatherId)
        weather.apply()
    }

    companion object {
        private const val TAG = "ReportWeatherDialogFragment"
    }
}
