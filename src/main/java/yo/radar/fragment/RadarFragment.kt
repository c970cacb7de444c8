/*
 * Shows an animated weather radar over a map, with a time seek bar, play controls, a precipitation
 * legend and an optional banner ad. onCreate resolves the location, radar region, radar mode and
 * API base URL from the arguments. onViewCreated then binds the views, starts weather-cell loading
 * and requests the map, and onMapReady builds the TileOverlayController that owns the radar
 * frames. The seek bar, play button, time badge and progress bar follow signals from that
 * controller and from WeatherCellsController, and updateTimeBarState merges both load states into
 * one seek bar state. Some lateinit fields exist only after the map is ready, so lifecycle methods
 * check isInitialized before using them.
 */
package yo.radar.fragment

import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import animation.ViewAnimations
import app.activity.BaseCardFragment
import tile.bounds.TileRectCalculator
import app.config.Credentials
import app.core.DebugFlags
import app.core.Log2
import app.telemetry.CrashReporting
import app.android.BundleExtensions
import app.android.ContextExtensions
import app.android.DimenUtils
import app.flags.FeatureFlags
import app.flags.Flags
import app.radar.foreca.AuthCache
import app.radar.foreca.ForecaTileLoader
import app.radar.foreca.ForecaWebClient
import geo.LatLng2
import geo.MapController
import geo.MapProjection
import geo.MarkerOptions2
import geo.ScreenPoint
import i18n.Strings
import model.LabeledToggle
import app.preview.CheckerboardDrawable
import app.weather.ForecastRequestFactory
import radar.tiles.RadarProvider
import radar.tiles.RadarRegion
import radar.tiles.RadarRegionResolver
import radar.tiles.StatefulTileParams
import radar.tiles.TileOverlayController
import radar.tiles.TimeMoment
import app.resources2.BoolIds
import app.resources2.ColorIds
import app.resources2.DimenIds
import app.resources2.IconIds
import app.resources2.StyleIds
import v4.AppContext
import app.base2.AppServices
import di.LoadStatus
import di.RadarStatus
import app.tilecache.TileCache
import app.tilecache.TileState
import app.time.TimeUtils
import app.widget3.setOnClick
import app.widget3.setProgressColor
import app.widget3.setVisible
import app.image.Checks
import text.StringUtils
import app.radar.WeatherCellsController
import app.log3.AppLog
import yo.app.R
import yo.app.view.ads.AndroidBannerController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.radar.AuthenticationData
import yo.lib.mp.model.radar.YoRadar
import yo.radar.view.MapTouchInterceptView
import yo.radar.view.RadarPlayButton
import yo.radar.view.RadarTimeControlBar
import yo.radar.view.TimeLineSeekBar
import java.util.ArrayList
import java.util.UUID
import kotlin.math.max
import kotlin.math.roundToInt
import android.view.ViewTreeObserver

class RadarFragment : BaseCardFragment() {

    /**
     * Click handler for the bottom section: it has the weather-cells controller update the seek
     * bar's cell bar, then puts that bar back into its placeholder look.
     */
    private class WeatherCellsRefresher(val bar: TimeLineSeekBar, val radar: RadarFragment) : () -> Unit {
        override fun invoke() {
            val absCellsBar = bar.weatherCellsBar
            val weatherCellsController = radar.weatherCellsController
            weatherCellsController.updateCellBar(absCellsBar)
            absCellsBar.showPlaceholder()
        }
    }

    /**
     * Creates the banner ad controller after the first global layout pass of the fragment view. It
     * unregisters itself first, so each registration produces only one banner.
     */
    private class BannerLayoutListener(val view: View, val radar: RadarFragment) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val observer = view.viewTreeObserver
            observer.removeOnGlobalLayoutListener(this)
            val adUnitId = "ca-app-pub-0000000000000000/0000000000"
            val context = radar.requireContext()
            val bannerController = AndroidBannerController(adUnitId, context, view)
            // The banner starts with the current orientation and with isPaused as its stopped
            // state, so it matches the fragment's onStart/onStop state at the moment of layout.
            bannerController.isPortraitOrientation = (radar.orientation) == Configuration.ORIENTATION_PORTRAIT
            bannerController.isWindowStopped = radar.isPaused
            bannerController.start()
            // Kept on the fragment so onStart, onStop and onDestroyView can resume, stop and
            // dispose it.
            radar.bannerController = bannerController
        }
    }

    /**
     * The button wired to play and pause. It is separatePlayButton in portrait and the control
     * bar's own button in landscape (see bindViews).
     */
    private lateinit var playButton: RadarPlayButton
    private lateinit var separatePlayButton: RadarPlayButton
    private lateinit var timeControlTouchInterceptor: View
    private var bannerController: AndroidBannerController? = null
    /**
     * Created in onViewCreated, then replaced by the ready instance in onMapReady.
     */
    private lateinit var map: MapController
    /**
     * Set only in onMapReady. The touch filter and the tile-click handler both depend on it.
     */
    private lateinit var mapProjection: MapProjection
    /**
     * Map centre and marker position. It starts from the argument coordinates or fixed defaults,
     * and is replaced by geolocation or home coordinates when no resolved location id was passed.
     */
    lateinit var userLocation: LatLng2
    private lateinit var timeBadge: TextView
    private lateinit var apiBaseUrl: String
    /**
     * Id of the location whose weather and time zone drive the time labels. It is set in onCreate
     * and read by initWeatherCells.
     */
    private lateinit var resolvedLocationId: String
    /**
     * Created in onMapReady, so code that can run earlier checks
     * ::tileOverlayController.isInitialized.
     */
    private lateinit var tileOverlayController: TileOverlayController
    /**
     * Region of the resolved location. It decides radarMode in onCreate and is passed to the
     * overlay controller.
     */
    private var locationCategory = RadarRegion.UNITED_STATES
    /**
     * Error tile picked by mapTouchFilter. The tile-click handler reads it, acts only if the tap
     * lands inside that tile, then clears it.
     */
    private var selectedTile: StatefulTileParams? = null
    private lateinit var legendSection: View
    private var useAuthentication = false
    private lateinit var controlBar: RadarTimeControlBar
    private lateinit var mapTouchInterceptView: MapTouchInterceptView
    /**
     * True between onStop and onStart. BannerLayoutListener reads it to start the banner in the
     * matching window state.
     */
    private var isPaused = true
    /**
     * Set in onDestroyView so that seek and frame callbacks arriving afterwards return early.
     */
    private var isDestroyed = false
    /**
     * Stops onStart from requesting another map load once the map is ready. onDestroyView clears
     * it again.
     */
    private var isMapReady: Boolean = false

    //api
    private var radarMode = 1

    /**
     * Created in initWeatherCells during onViewCreated. It supplies the location, its time zone
     * and the weather-cell load state.
     */
    private lateinit var weatherCellsController: WeatherCellsController

    /**
     * The instance isn't retained, so a configuration change such as rotation rebuilds the
     * fragment and picks the portrait or landscape views again.
     */
    init {
        retainInstance = false
        setLogTag("RadarFragment")
    }

    companion object {
        /**
         * Sets the view's background to a fresh, mutated copy of the drawable, so recolouring it
         * leaves other users of the same resource unchanged. Drawables that aren't
         * GradientDrawable leave the background as it was, and a drawable without constant state
         * makes checkNotNull throw.
         */
        private fun applyTint(
            view: View,
            resId: Drawable,
            color: Int
        ) {
            val constantState = resId.constantState
            checkNotNull(constantState)
            val d = constantState.newDrawable().mutate()
            if (d is GradientDrawable) {
                d.setColor(color)
                view.background = d
            }
        }

        /**
         * Builds the arguments every radar fragment needs: the radar base URL, plus the network
         * and content provider ids read from remote config and passed through
         * YoRadar.parseConfigString. onCreate reads all three with getRequiredString.
         */
        fun createBaseArguments(): Bundle {
            val bundle = Bundle()
            val baseUrl = YoModel.radar.baseUrl
            val networkId = YoRadar.parseConfigString(YoModel.remoteConfig.getString("network_id_new") ?: "")
            val contentProviderId = YoRadar.parseConfigString(YoModel.remoteConfig.getString("content_provider_id_new") ?: "")
            bundle.putString("extra_base_url", baseUrl)
            bundle.putString("extra_network_id", networkId)
            bundle.putString("extra_content_provider_id", contentProviderId)
            return bundle
        }

        /**
         * If lat/long specified set geo location
         */
        fun createArguments(
            lat: Double,
            lon: Double,
            resolvedLocationId: String?
        ): Bundle {
            val bundle = createBaseArguments()
            // Coordinates are stored only when both are numbers. If either is NaN, neither key is
            // written and onCreate falls back to its default coordinates.
            if (!(lat.isNaN() || lon.isNaN())) {
                bundle.putDouble("extra_lat", lat)
                bundle.putDouble("extra_long", lon)
            }
            // A null id is stored as it is; onCreate then takes the position from geolocation or
            // the home location.
            bundle.putString("extra_resolved_location_id", resolvedLocationId)
            return bundle
        }
    }

    /**
     * Reverses the legend gradient in place for right-to-left layouts. Example: five colours
     * [a,b,c,d,e] give max = 2, so 0 swaps with 4 and 1 with 3, giving [e,d,c,b,a], and the middle
     * colour stays. setupLegend builds new arrays on each call, so no array is reversed twice.
     */
    private fun reverseColorsIfRtl(colors: IntArray) {
        val isRtl = resources.getBoolean(BoolIds.rtl)
        if (!isRtl) return
        val max = colors.size  / 2
        for (i in 0 until max) {
            val t = colors[colors.size - 1 - i]
            colors[colors.size - 1 - i] = colors[i]
            colors[i] = t
        }
    }

    /**
     * Shows or hides the spinner, and recolours it and its section with the panel colour on every
     * call.
     */
    private fun setProgressVisible(visible: Boolean) {
        val progressBar = findView(R.id.progress_bar) as ProgressBar
        progressBar.setProgressColor(ColorIds.progress)
        progressBar.setVisible(visible)
        findView(R.id.horizontal_progress_section).setBackgroundColor(ContextCompat.getColor(requireContext(), ColorIds.panel))
    }

    /**
     * Fills the three legend sections with a left-to-right gradient of their colour set and a
     * localized title. When the flag is on, the second section's bar width becomes max(60dp in
     * pixels, title width − 2 × inset). For example, a 200 px title, a 20 px inset and 60dp = 150
     * px give 160 px.
     */
    private fun setupLegend(view: View) {
        val sections = intArrayOf(R.id.section_1, R.id.section_2, R.id.section_3)
        val p = arrayOf(intArrayOf(-16719486, -16725931, -16734911, -16742601, -16749006, -16752856, -5376, -695296, -1376116, -8650628), intArrayOf(-14114, -7599511), intArrayOf(-12783366, -16449451))
        val titles = arrayOf(Strings.localize("Rain"), Strings.localize("Sleet"), Strings.localize("Snow"))
        for (i in sections.indices) {
            val section = view.findViewById<View>(sections[i])
            val colorSection = section.findViewById<View>(R.id.image)
            val colors = p[i]
            reverseColorsIfRtl(colors)
            val drawable = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors)
            drawable.cornerRadius = resources.getDimensionPixelSize(R.dimen.radar_legend_corner_radius).toFloat()
            colorSection.background = drawable
            val titleView = section.findViewById<TextView>(R.id.title)
            titleView.text = titles[i]
            // measure(0, 0) passes unspecified specs, so measuredWidth is the width the title text
            // asks for.
            if (i == 1 && Flags.isWideLegendTitle()) {
                titleView.measure(0, 0)
                val titleDesiredWidth = titleView.measuredWidth
                val colorLayoutParams = colorSection.layoutParams
                val inset = resources.getDimensionPixelSize(DimenIds.legendInset)
                colorLayoutParams.width = max(DimenUtils.dpToPx(this.activity, 60), titleDesiredWidth - inset * 2)
                colorSection.layoutParams = colorLayoutParams
            }
        }
    }

    /**
     * Makes the touch interceptor exactly as tall as the control wrapper, so touches anywhere over
     * the control bar reach it. It reads the wrapper's current height, so a wrapper that hasn't
     * been laid out yet gives 0.
     */
    private fun syncTouchInterceptorHeight() {
        val controlBarWrapperView = findView(R.id.control_wrapper)
        val params = timeControlTouchInterceptor.layoutParams
        params.height = controlBarWrapperView.height
        timeControlTouchInterceptor.layoutParams = params
        // In landscape the legend is forced visible here as well.
        if (isLandscape()) {
            legendSection.visibility = View.VISIBLE
        }
    }

    /**
     * Switches the seek bar to loaded and draws weather cells for the overlay's time moments. The
     * controller receives a copy of the moment list.
     */
    private fun showWeatherCells() {
        Log2.info("YoRadar::RadarFragment", "showWeatherCells")
        controlBar.timeLineSeekBar.setState(TimeLineSeekBar.SeekBarState.LOADED)
        val tiles = tileOverlayController.getTimeMoments()
        weatherCellsController.setPoints(ArrayList<TimeMoment>(tiles))
        val weatherCellsBar = controlBar.timeLineSeekBar.weatherCellsBar
        // The cell bar must still be empty or showing its placeholder; otherwise check throws
        // IllegalStateException.
        check(weatherCellsBar.isEmptyOrPlaceholder)
        weatherCellsController.updateCellBar(weatherCellsBar)
        weatherCellsBar.setWeatherCells(weatherCellsController.getCells())
    }

    /**
     * Merges the overlay status and the weather-cell load status into one seek bar state. The when
     * branches are tried in order and the first match wins: tiles ready and weather loading gives
     * LOADING_WEATHER; weather loading alone gives LOADING; both ready draws the cells; weather
     * ready without tiles gives LOADING; tiles ready with failed weather gives
     * ERROR_LOADING_WEATHER; both failed gives ERROR; failed weather otherwise gives LOADING. Any
     * other combination only logs.
     */
    private fun updateTimeBarState() {
        // Before onMapReady the overlay doesn't exist yet, so both tile flags read false.
        val isTileReady = ::tileOverlayController.isInitialized && tileOverlayController.getEventDispatcher().value.isReady
        val isTileError = ::tileOverlayController.isInitialized && tileOverlayController.getEventDispatcher().value.isError
        val weatherProgress = weatherCellsController.getStateEvent().get() === LoadStatus.PROGRESS
        val weatherReady = weatherCellsController.getStateEvent().get() === LoadStatus.SUCCESS
        val weatherError = weatherCellsController.getStateEvent().get() === LoadStatus.ERROR
        when {
            isTileReady && weatherProgress -> controlBar.timeLineSeekBar.setState(TimeLineSeekBar.SeekBarState.LOADING_WEATHER)
            weatherProgress -> controlBar.timeLineSeekBar.setState(TimeLineSeekBar.SeekBarState.LOADING)
            isTileReady && weatherReady -> showWeatherCells()
            weatherReady -> controlBar.timeLineSeekBar.setState(TimeLineSeekBar.SeekBarState.LOADING)
            isTileReady && weatherError -> controlBar.timeLineSeekBar.setState(TimeLineSeekBar.SeekBarState.ERROR_LOADING_WEATHER)
            isTileError && weatherError -> controlBar.timeLineSeekBar.setState(TimeLineSeekBar.SeekBarState.ERROR)
            weatherError -> controlBar.timeLineSeekBar.setState(TimeLineSeekBar.SeekBarState.LOADING)
            else -> Log2.info("YoRadar::RadarFragment", "updateTimeBarState: unexpected")
        }
    }

    /**
     * Shows the badge with the local time of the moment at index value, converted with the
     * location's time zone. value must be a valid index into the overlay's moments.
     */
    private fun updateTimeBadge(value: Int) {
        val tiles = tileOverlayController.getTimeMoments()
        val m = tiles[value]
        val time = m.timeMillis
        val info = weatherCellsController.location.info
        checkNotNull(info)
        val localMillis = TimeUtils.toLocalTime(time, info.timeZone)
        var t = TimeLineSeekBar.formatTime(localMillis)
        // For the NWS_RADAR provider the badge always shows clock time. Other providers show the
        // localized LIVE label on the current moment.
        if (tileOverlayController.getProvider() === RadarProvider.NWS_RADAR) {
            // do nothing
        } else if (m.now) {
            t = Strings.localize("LIVE")
        }
        timeBadge.text = t
        timeBadge.visibility = View.VISIBLE
    }

    /**
     * Fills the seek bar with one labelled toggle per time moment and starts it on the live
     * moment. It returns early when there are no moments.
     */
    private fun setupTimeSeekBar() {
        val timeSeekBar = controlBar.timeLineSeekBar
        val tiles = tileOverlayController.getTimeMoments()
        if (tiles.isEmpty()) {
            return
        }
        val liveSymbol = Strings.localize("LIVE")
        // Index of the first moment flagged now. Example: flags [F,F,T,F] give 2. With no such
        // flag the loop ends at size, and -1 is used instead.
        var livePosition = 0
        for (m in tiles) {
            if (m.now) break
            livePosition++
        }
        if (livePosition >= tiles.size) livePosition = -1
        // With n moments the bar runs from 0 to n−1, one step per moment.
        timeSeekBar.setMax(tiles.size - 1)
        val toggles = ArrayList<LabeledToggle>()
        val location = weatherCellsController.location
        val info = location.info
        checkNotNull(info)
        tiles.forEachIndexed { i, m ->
            val text = if (m.now) liveSymbol else TimeLineSeekBar.formatTime(TimeUtils.toLocalTime(m.timeMillis, info.timeZone))
            // Each toggle sits at i/(n−1), so five moments give 0, 0.25, 0.5, 0.75 and 1. Here n ≥
            // 2 always holds, because this method is reached only through onTilesReady, which
            // returns when there is one moment or none.
            toggles.add(LabeledToggle(text, m.now, m.timeMillis, i / (tiles.size - 1).toFloat()))
        }
        timeSeekBar.setValues(toggles)
        timeSeekBar.setProgress(livePosition)
        // Forwards seek events to the fragment. onProgressChanged drops a repeat of the last
        // progress. Because lastProgress starts at 0, a first report of 0 is dropped too.
        timeSeekBar.progressChangeListener = (object : TimeLineSeekBar.ProgressListener {
            private var lastProgress = 0

            override fun onStartTracking(seekBar: SeekBar?) {
                onSeekStarted()
            }

            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                if (lastProgress == progress) return
                lastProgress = progress
                onTimeSeekChanged(progress, fromUser)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                onSeekStopped()
            }
        })
    }

    /**
     * Returns whether the map service can be used, and shows the map's error dialog when it can't.
     */
    private fun ensureMapService(): Boolean {
        if (map.isMapServiceAvailable()) return true

        map.showErrorDialog()
        return false
    }

    /**
     * Runs once tiles are ready. It puts the seek bar in loaded state, sets its time-zone offset
     * from the location, fills it and connects play and pause to the overlay. Each call adds
     * another pair of play and pause handlers.
     */
    private fun setupPlayButtons() {
        val timeSeekBar = controlBar.timeLineSeekBar
        timeSeekBar.setState(TimeLineSeekBar.SeekBarState.LOADED)
        val info = weatherCellsController.location.info
        checkNotNull(info)
        timeSeekBar.offset = info.timeZone
        setupTimeSeekBar()
        playButton.playEvent.add {
            tileOverlayController.onPlayClick()
        }
        playButton.pauseEvent.add {
            tileOverlayController.onPauseClick()
        }
        // Lays out the control wrapper again so it fits the newly filled seek bar.
        findView(R.id.control_wrapper).requestLayout()
    }

    /**
     * Fades the badge out only when it is currently visible, so repeated stop events don't run the
     * animation again.
     */
    private fun hideTimeBadge() {
        if (timeBadge.visibility == View.VISIBLE) {
            ViewAnimations.hide(timeBadge)
        }
    }

    /**
     * Looks up the control bar and badge for the current orientation and hooks up the retry
     * events. It needs onViewCreated to have set separatePlayButton and the portrait playButton
     * first.
     */
    private fun bindViews() {
        controlBar = findView(R.id.control_bar) as RadarTimeControlBar
        val bottomSection = findView(R.id.bottom_section)
        bottomSection.visibility = View.VISIBLE
        timeBadge = findView(R.id.portrait_time_badge) as TextView
        // Landscape uses its own badge view: the portrait one is looked up first and then
        // replaced.
        if (this.isLandscape()) {
            timeBadge = findView(R.id.landscape_time_badge) as TextView
        }
        val timeSeekBar = controlBar.timeLineSeekBar
        val isLandscape = this.isLandscape()
        // The control bar's play button shows only in landscape, where it also becomes playButton
        // in place of the separate top button.
        controlBar.setPlayVisible(isLandscape)
        if (isLandscape) {
            playButton = controlBar.playButton
        }
        separatePlayButton.setVisible(!this.isLandscape())
        bottomSection.setOnClick(WeatherCellsRefresher(timeSeekBar, this))
        AppLog.log("YoRadar::RadarFragment", "onRetry")
        // A tile retry shows the overlays again and recomputes the seek bar state. A weather retry
        // only reloads weather, and its state event then calls updateTimeBarState.
        timeSeekBar.retryEvent.add {
            tileOverlayController.showOverlays()
            updateTimeBarState()
        }
        timeSeekBar.weatherRetryEvent.add {
            weatherCellsController.loadWeather()
        }
    }

    /**
     * Creates the weather-cells controller for the location selected by resolvedLocationId, so it
     * must run after onCreate. Every change in its load state recomputes the seek bar state, and
     * loading starts right away.
     */
    private fun initWeatherCells() {
        weatherCellsController = WeatherCellsController()
        weatherCellsController.setHasBottomBar(isLandscape())
        val locationManager = YoModel.locationManager
        val location = Location(locationManager, "radar")
        location.mainSelect(resolvedLocationId, Runnable { })
        weatherCellsController.location = location
        weatherCellsController.getStateEvent().add {
            updateTimeBarState()
        }
        weatherCellsController.loadWeather()
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.radar_fragment, container, false)
    }

    /**
     * Wires the UI in a fixed order: the map is requested, the play buttons and legend are set up,
     * bindViews picks the orientation-specific views, weather loading starts, and then the chosen
     * badge is tinted. The play button stays disabled until onTilesReady.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val buyButton = findView(R.id.buy_button) as Button
        buyButton.setVisible(false)
        val activity = this.requireActivity()
        val mapFactory = AppServices.mapFactory
        map = mapFactory.createMap(this.requireActivity())
        // Only the first ready event is handled; onStart triggers the actual map load.
        map.onMapReady.addOnce { event: Any? ->
            onMapReady(map)
        }
        mapTouchInterceptView = findView(R.id.map_toch_intercept_view) as MapTouchInterceptView
        AppLog.isEnabled = true
        AppLog.isVerbose = DebugFlags.isDebug
        // apiBaseUrl was set in onCreate, which runs before this method.
        AppLog.log("YoRadar::RadarFragment", "onCreate: api url: %s", apiBaseUrl)

        if (DebugFlags.isDebug) {
            findView(R.id.debug_info).visibility = View.VISIBLE
        }
        this.setProgressVisible(false)
        separatePlayButton = findView(R.id.top_button) as RadarPlayButton
        separatePlayButton.setVisible(!this.isLandscape())
        // Portrait default; bindViews swaps in the control bar's button in landscape.
        this.playButton = separatePlayButton
        legendSection = findView(R.id.control_bar_legend)
        if (this.isLandscape()) {
            legendSection = findView(R.id.landscape_mode_bottom_legend)
        }
        legendSection.visibility = View.VISIBLE
        setupLegend(legendSection)
        bindViews()
        initWeatherCells()
        // Runs after bindViews, because bindViews chooses the badge for the current orientation.
        applyTint(
            timeBadge,
            ContextExtensions.getRequiredDrawable(activity, R.drawable.ic_round_rect),
            ContextCompat.getColor(activity, ColorIds.panel),
        )
        val timeSeekBar = controlBar.timeLineSeekBar
        val touchInterceptor = findView(R.id.touch_interceptor)
        // Turns drags over the control area into seek bar seeks. A gesture starts only on a down
        // outside the play button and off the weather retry control. Moves seek only when the bar
        // has values, and up ends the gesture. Events outside a gesture return false, so they pass
        // on to other views.
        touchInterceptor.setOnTouchListener(object : View.OnTouchListener {
            private var seekActive = false
            private var dragging = false

            override fun onTouch(
                v: View,
                event: MotionEvent
            ): Boolean {
                if (event.action != MotionEvent.ACTION_DOWN && !dragging) return false
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if (!isOutsidePlayButton(event)) return false
                        if (controlBar.timeLineSeekBar.isTouchOnWeatherRetry(event)) return false
                        dragging = true
                        // If the bar has no values yet, the gesture is still consumed but nothing
                        // seeks.
                        seekActive = timeSeekBar.hasValues
                        if (!timeSeekBar.hasValues) return true
                        timeSeekBar.startAnimation()
                        timeSeekBar.onTouchSeek(event)
                    }

                    MotionEvent.ACTION_MOVE -> if (seekActive) {
                        timeSeekBar.onTouchSeek(event)
                    }

                    MotionEvent.ACTION_UP -> {
                        dragging = false
                        seekActive = false
                    }
                }
                return true
            }
        })
        timeControlTouchInterceptor = touchInterceptor
        // Enabled in onTilesReady once there are at least two moments.
        playButton.disable()
        // The banner is set up only in portrait and without the unlimited license, after the first
        // layout pass.
        if (!hasUnlimitedLicense() && !isLandscape()) {
            view.viewTreeObserver.addOnGlobalLayoutListener(BannerLayoutListener(view, this))
        }
    }

    /**
     * Current orientation from the resources configuration, read fresh on each access.
     */
    val orientation: Int
        get() = resources.configuration.orientation

    private fun isLandscape(): Boolean {
        val orientation = orientation
        return orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * Compares the raw screen coordinates with the play button's global visible rect. It returns
     * true when the touch falls outside that rect.
     */
    private fun isOutsidePlayButton(event: MotionEvent): Boolean {
        val playRect = Rect()
        playButton.getGlobalVisibleRect(playRect)
        return !playRect.contains(event.rawX.toInt(), event.rawY.toInt())
    }

    private fun hasUnlimitedLicense(): Boolean {
        return YoModel.licenseManager.isUnlimited
    }

    /**
     * Finishes setup once the map is loaded. It styles the map, centres it on userLocation at zoom
     * 6 with a marker, and builds the radar overlay from the web client, tile loader and request
     * factory. Then it hooks every overlay signal to the UI, starts the overlays and wires the
     * debug controls last.
     */
    private fun onMapReady(readyMap: MapController) {
        map = readyMap
        val ui = map.uISettings
        ui.zoomControlsEnabled = false
        mapProjection = map.getMapProjection()
        if (this.resources.getBoolean(BoolIds.customMapStyle)) {
            map.loadStyle(StyleIds.mapStyle)
        }
        map.moveCamera(userLocation, 6)
        AppLog.log("YoRadar::RadarFragment", "onMapReady: locationCat=%s", locationCategory)
        isMapReady = true
        val center = LatLng2(userLocation.latitude, userLocation.longitude)
        val options = MarkerOptions2(IconIds.locationMarker, center, 0.9f)
        map.addMarkerFromResource(options)
        val forecaWebClient = ForecaWebClient(apiBaseUrl)
        // With authentication on, the web client's cache builds new AuthenticationData on each
        // call: a random UUID token, expiresIn 86400 and the current time.
        if (this.useAuthentication) {
            val authCache: AuthCache = object : AuthCache {
                override fun getAuthenticationData(): AuthenticationData {
                    val authenticationData = AuthenticationData()
                    authenticationData.accessToken = UUID.randomUUID().toString()
                    authenticationData.expiresIn = 86400
                    authenticationData.timestamp = System.currentTimeMillis()
                    return authenticationData
                }
            }
            forecaWebClient.authCache = authCache
        }
        val loader = ForecaTileLoader(forecaWebClient)
        val applyTransparencyToTiles = map.getApplyTransparencyToTiles()
        val tileProvider = ForecastRequestFactory(loader, applyTransparencyToTiles)
        // The region and radar mode resolved in onCreate select what the overlay shows.
        tileOverlayController = TileOverlayController(map, locationCategory, radarMode, tileProvider)
        tileOverlayController.restoreTileSettings(CheckerboardDrawable.renderPreview(this.requireActivity(), false))
        tileOverlayController.restoreTileData(CheckerboardDrawable.renderPreview(this.requireActivity(), true))
        // Each frame moves the seek bar to that frame's index.
        tileOverlayController.frameSignal.add { value: Int ->
            onZoomProgress(value)
        }
        // When playback stops, the badge fades and the button goes back to its play action.
        tileOverlayController.stopSignal.add {
            hideTimeBadge()
            playButton.setActionState(RadarPlayButton.ActionState.ACTION_PLAY)
        }
        // Also on each frame, the badge is refreshed from the seek bar's current progress rather
        // than from the frame value.
        tileOverlayController.frameSignal.add { _: Any? ->
            updateTimeBadge(controlBar.timeLineSeekBar.seekBarWithLabel.progress)
        }
        tileOverlayController.setZoomListener { earth -> if (DebugFlags.isDeveloper) Toast.makeText(activity, "Zoom changed to $earth", Toast.LENGTH_SHORT).show() }
        // Assigned only here, after mapProjection and tileOverlayController exist, because the
        // filter uses both.
        mapTouchInterceptView.touchPredicate = mapTouchFilter
        // A tap counts only if it lands inside the error tile that mapTouchFilter picked.
        // selectedTile must be set or checkNotNull throws, and it is cleared after each tap.
        mapTouchInterceptView.tileClickEvent.add { ev: MotionEvent ->
            val tile = checkNotNull(selectedTile)
            val tileRect = TileRectCalculator.tileScreenRect(mapProjection, tile.baseTileParams)
            if (tileRect.contains(ev.rawX, ev.rawY)) {
                tileOverlayController.onTileTouched(tile)
            }
            selectedTile = null
        }
        // Progress shows while tiles load and hides when they finish.
        tileOverlayController.tilesSignal.add { frames: Any? ->
            AppLog.log("YoRadar::RadarFragment", "onLoadingStarted: %s", frames)
            setProgressVisible(true)
        }
        tileOverlayController.tileLoadedSignal.add {
            AppLog.log("YoRadar::RadarFragment", "onLoadingFinished")
            setProgressVisible(false)
        }
        // A ready status finishes setup through onTilesReady. An error status, unless the fragment
        // is detached, hides progress, marks the seek bar as failed and posts a centred network
        // toast to the control bar.
        tileOverlayController.getEventDispatcher().add { event: RadarStatus ->
            if (event.isReady) {
                onTilesReady()
                return@add
            }

            if (event.isError) {
                if (activity == null) return@add
                setProgressVisible(false)
                controlBar.timeLineSeekBar.setState(TimeLineSeekBar.SeekBarState.ERROR)
                controlBar.post {
                    val toast = Toast.makeText(activity, Strings.localize("Network error"), Toast.LENGTH_SHORT)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                }
            }
        }
        // Starts the first overlay load; its ready or error status arrives through the dispatcher
        // above.
        tileOverlayController.showOverlays()
        findView(R.id.reset_tiles).setOnClickListener { view1 -> onResetTilesClick(view1) }
        findView(R.id.show_debug_tiles).setOnClickListener { view13 -> onShowDebugTilesClick(view13) }
        findView(R.id.zoom_in).setOnClickListener { view12 -> onZoomInClick(view12) }
        findView(R.id.zoom_out).setOnClickListener { view11 -> onZoomOutClick(view11) }
        findView(R.id.test1).setOnClickListener { view16 -> onTest1Click(view16) }
        findView(R.id.dump_state).setOnClickListener { view15 -> onDumpStateClick(view15) }
    }

    private fun onResetTilesClick(view: View) {
        tileOverlayController.refreshCurrentOverlay()
    }

    private fun onShowDebugTilesClick(view: View) {
        tileOverlayController.toggleDebugOverlay()
    }

    private fun onZoomInClick(view: View) {
        tileOverlayController.zoomIn()
    }

    private fun onZoomOutClick(view: View) {
        tileOverlayController.zoomOut()
    }

    private fun onTest1Click(view: View) {
        // Switches the shared TileCache off; nothing shown here switches it back on.
        TileCache.isEnabled = false
    }

    private fun onDumpStateClick(v: View) {
        tileOverlayController.dumpState()
    }

    /**
     * Runs when the overlay reports ready. With one moment or none there is nothing to animate, so
     * the controls stay as they are. Otherwise it fills the seek bar, sizes the touch interceptor,
     * enables play and updates the bar state. The progress bar stays visible while weather cells
     * are still loading.
     */
    private fun onTilesReady() {
        Checks.notNull(tileOverlayController, "myTileOverlayController is null already")
        if (!::tileOverlayController.isInitialized) {
            val s = String.format("%s, isMain=%b", "myTileOverlayController is null already", AppContext.instance.isMain)
            CrashReporting.logError(s)
            return
        }
        val tileCount = tileOverlayController.getTimeMoments().size
        if (tileCount <= 1) return
        setupPlayButtons()
        syncTouchInterceptorHeight()
        playButton.enable()
        updateTimeBarState()
        if (weatherCellsController.getStateEvent().get() === LoadStatus.PROGRESS) return
        setProgressVisible(false)
    }

    /**
     * Handles seek bar changes. A user seek switches the overlay to that moment and resets the
     * button to play. The badge updates on user seeks and during playback, but not when code moves
     * the bar while paused.
     */
    fun onTimeSeekChanged(
        value: Int,
        fromUser: Boolean
    ) {
        // Calls that arrive after onDestroyView are ignored.
        if (isDestroyed) return
        if (fromUser) {
            val moment = tileOverlayController.getTimeMoments()[value]
            tileOverlayController.switchTimeMoment(moment)
            playButton.setActionState(RadarPlayButton.ActionState.ACTION_PLAY)
        }
        if (!::tileOverlayController.isInitialized) return
        if (tileOverlayController.isPlaying() || fromUser) {
            updateTimeBadge(value)
        }
    }

    /**
     * While the user drags, the overlay is told it is hidden; onSeekStopped shows it again and
     * fades the badge.
     */
    fun onSeekStarted() {
        AppLog.log("YoRadar::RadarFragment", "onStartTackingTouch")
        tileOverlayController.onHidden()
    }

    fun onSeekStopped() {
        AppLog.log("YoRadar::RadarFragment", "onStopTrackingTouch")
        hideTimeBadge()
        tileOverlayController.onShown()
    }

    /**
     * Tears down in a set order. isDestroyed is set first so late callbacks return early, then the
     * banner, overlay, touch hooks, map and weather controller are disposed, each only if it was
     * created.
     */
    override fun onDestroyView() {
        AppLog.log("YoRadar::RadarFragment", "onDestroyView")
        isDestroyed = true
        bannerController?.dispose()
        bannerController = null
        CrashReporting.setBoolKey("myIsDestroyed", true)
        if (::tileOverlayController.isInitialized) tileOverlayController.dispose()
        // Clearing the click handlers and the predicate drops the interceptor's links to this
        // fragment's map and overlay.
        mapTouchInterceptView.tileClickEvent.removeAll()
        mapTouchInterceptView.touchPredicate = null
        if (::map.isInitialized) map.dispose()
        isMapReady = false
        if (::weatherCellsController.isInitialized) weatherCellsController.dispose()
        super.onDestroyView()
    }

    /**
     * Requests the map only if it isn't loaded yet and the service is available. The map and the
     * banner are resumed either way.
     */
    override fun onStart() {
        super.onStart()
        val available = ensureMapService()
        if (!isMapReady && available) {
            map.createMapAndLoadAsync(R.id.map)
        }
        isPaused = false
        bannerController?.isWindowStopped = false
        map.onStart()
    }

    /**
     * Pauses the overlay and returns the play button to play. The button is reset only once
     * bindViews has set controlBar.
     */
    override fun onStop() {
        if (::tileOverlayController.isInitialized) tileOverlayController.onPause()
        if (::controlBar.isInitialized) {
            playButton.setActionState(RadarPlayButton.ActionState.ACTION_PLAY)
        }
        map.onStop()
        isPaused = true
        bannerController?.isWindowStopped = true
        super.onStop()
    }

    /**
     * Called for each overlay frame signal. It moves the seek bar to that frame index once the
     * control bar exists, and does nothing after the view is destroyed.
     */
    fun onZoomProgress(value: Int) {
        if (isDestroyed) return
        if (::controlBar.isInitialized) {
            controlBar.timeLineSeekBar.setProgress(value)
        }
    }

    fun setBannerController(bannerController: AndroidBannerController?) {
        this.bannerController = bannerController
    }

    /**
     * Reads the arguments and resolves the location, region, radar mode and API endpoints before
     * any view exists. Missing home location info throws IllegalStateException. With a resolved
     * location id, that location's info is used and userLocation keeps the argument or default
     * coordinates. Otherwise the home id is used, with geolocation coordinates if allowed or else
     * the home coordinates. An id without info falls back to the home info and is reported.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        String(ByteArray(0), Charsets.UTF_8)
        val bundle = requireArguments()
        val locationManager = YoModel.locationManager
        // The defaults apply when createArguments received NaN and left the keys out.
        userLocation = LatLng2(
            requireArguments().getDouble("extra_lat", 40.705311),
            requireArguments().getDouble("extra_long", -74.2581954),
        )
        var homeLocationInfo = LocationInfoCollection.getOrNull(locationManager.resolveHomeId())
        if (homeLocationInfo == null) {
            CrashReporting.setStringKey("homeId", locationManager.resolveHomeId())
            throw IllegalStateException("homeInfo not found")
        }
        var locationInfo: LocationInfo?
        val extraResolvedLocationId = bundle.getString("extra_resolved_location_id")
        if (extraResolvedLocationId != null) {
            resolvedLocationId = extraResolvedLocationId
            locationInfo = LocationInfoCollection.getOrNull(resolvedLocationId)
        } else {
            var lat = Double.NaN
            var lng = Double.NaN
            // Geolocation is used only when the manager has it enabled and both flags allow it.
            // Otherwise lat stays NaN and the home position is used.
            if (locationManager.isGeoLocationEnabled && Flags.isGeoLocationAllowed() && FeatureFlags.INSTANCE.isEnabled()) {
                val geoInfo = locationManager.geoLocationInfo
                lat = geoInfo.latitude
                lng = geoInfo.longitude
            }
            if (lat.isNaN()) {
                lat = homeLocationInfo.earthPosition.latitude.toDouble()
                lng = homeLocationInfo.earthPosition.longitude.toDouble()
            }
            resolvedLocationId = locationManager.resolveHomeId()
            locationInfo = LocationInfoCollection.getOrNull(resolvedLocationId)
            userLocation = LatLng2(lat, lng)
        }
        if (locationInfo == null) {
            locationInfo = homeLocationInfo
            CrashReporting.setStringKey("EXTRA_RESOLVED_LOCATION_ID", bundle.getString("extra_resolved_location_id"))
            CrashReporting.setStringKey("resolvedLocationId", resolvedLocationId)
            CrashReporting.recordException(IllegalStateException("location not found"))
        }
        // From here on, homeLocationInfo holds the resolved location's info, so the region follows
        // that location and not necessarily the home one.
        homeLocationInfo = locationInfo
        locationCategory = RadarRegionResolver.resolveRegion(homeLocationInfo)
        // Radar mode is 1 by default. The United States region uses 0, unless the remote config
        // boolean sets it back to 1.
        radarMode = 1
        if (locationCategory == RadarRegion.UNITED_STATES) {
            radarMode = 0
            val mrmsEnabled = YoModel.remoteConfig.getBoolean("foreca_radar_us_enabled")
            if (mrmsEnabled) radarMode = 1
        }
        val baseUrl = BundleExtensions.getRequiredString(bundle, "extra_base_url")
        val url = if (!Flags.isPlainHttpRequired()) baseUrl else null
        apiBaseUrl = url ?: baseUrl.replace("https://", "http://")
        val networkId = BundleExtensions.getRequiredString(bundle, "extra_network_id");
        val contentProviderId = BundleExtensions.getRequiredString(bundle, "extra_content_provider_id")
        // The credentials get the final URL, after any scheme change.
        Credentials.setCredentials(apiBaseUrl, networkId, contentProviderId)
        val message = StringUtils.buildStringFromKeyValuePair("radarApi=", radarMode.toString(), "locationCat=", locationCategory.toString(), "locationId=", resolvedLocationId,)
        CrashReporting.log(message)
    }

    /**
     * Decides whether the touch intercept view takes a map touch. It converts the touch to a map
     * position and asks the overlay which tile is there within the visible bounds. It returns true
     * only for a tile in error state whose screen rect contains the raw touch point, and saves
     * that tile in selectedTile for the tile-click handler.
     */
    private val mapTouchFilter: (MotionEvent) -> Boolean = { event: MotionEvent ->
        var result = false

        val screenPoint = Point()
        screenPoint.set(event.x.roundToInt(), event.y.roundToInt())
        val latLng = mapProjection.fromScreenLocation(ScreenPoint(screenPoint.x, screenPoint.y))
        val visibleRegion = map.visibleRegion
        val bounds = visibleRegion.bounds
        val tile = tileOverlayController.getTouchedTileParams(latLng, bounds)
        if (tile?.state === TileState.STATE_ERROR) {
            AppLog.trace("YoRadar::RadarFragment", "hasInterceptingTile: tile=\${params}")
            // The tile rect is in screen coordinates, so it is compared with rawX and rawY rather
            // than the view-relative x and y used for the lookup.
            val tileRect = TileRectCalculator.tileScreenRect(mapProjection, tile.baseTileParams)
            val x = event.rawX
            val y = event.rawY
            if (tileRect.contains(x, y)) {
                selectedTile = tile
                result = true
                AppLog.trace("YoRadar::RadarFragment", "intercepting tile touch")
            }
        }

        result
    }
}
