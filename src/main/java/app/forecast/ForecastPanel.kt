/*
 * Shows a row of daily forecast tiles for one location that can be scrolled by dragging or by
 * arrow keys, and marks the day that the panel's moment falls on. onValidate works out the tile
 * size and count from the panel width and density scale. layoutTiles then builds or reuses DayTile
 * children and gives each one a local day counted from todayTimestamp. ScrollMotion position
 * events move swipeContainer and switch each tile's visibility. Location, moment, time-bar and
 * timer events lead to updateForecast or updateSelectedTile. Listeners are added in doInit and
 * doStageAdded and removed in doStageRemoved and doDispose, and the lateinit timeBar must be
 * assigned before the panel reaches a stage.
 */
package app.forecast

import app.flags.AppBuildInfo
import color.HslColor
import app.core.DebugFlags
import i18n.Strings
import app.layout.ContainerLayout
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.DataEvent
import rs.lib.mp.pixi.AtlasRegionMap
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.PixiKeyEvent
import rs.lib.mp.pixi.QuadShape
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureAnimation
import rs.lib.mp.time.Moment
import rs.lib.mp.ui.LayoutContainer
import app.scene.WeatherStage
import app.time.TimeUtils
import app.time.Timer
import app.timebar.TimeBar
import app.ui4.BaseControl
import app.ui4.ScrollMotion
import app.units.UnitSystems
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationDelta
import kotlin.math.floor

/**
 * The location passed in is the only data source: its forecast supplies today's date and the
 * number of days, and its onChange events trigger refreshes.
 */
class ForecastPanel(location: Location) : BaseControl() {
    private var fitToWidth = false
    @JvmField
    var marginSize: Int = 0
    private var location = location

    @JvmField
    var iconSprite: TextureAnimation = TextureAnimation(WeatherStage.instance.uiAtlas.createTextures("weather_icon"))
    @JvmField
    var padding: Int = 0
    private var backgroundColor = 0xFFFFFF
    private var backgroundAlpha = 0.5f
    /**
     * -1 means no tile is selected; updateSelectedTile always sets this together with
     * selectedTile.
     */
    private var selectedTileIndex = -1
    private var highlightToday = false
    private var marginsEnabled = true
    private var forceFocus = false
    private val contentRoot: DisplayObjectContainer
    private val swipeContainer = DisplayObjectContainer()
    private val content = DisplayObjectContainer()
    /**
     * While this is -1 no tile is limited; otherwise tiles whose index lies in [startDayOffset,
     * forecastDayCount) are marked limited on every layout.
     */
    private var startDayOffset = -1
    private var weatherOverlay: WeatherOverlay? = null

    private val moment = Moment()
    /**
     * Local start of the first tile's day, taken from forecast.createTodayDate; tile i shows this
     * value plus i days, and getTodayIndex measures the moment against it.
     */
    private var todayTimestamp: Long = 0
    /**
     * Cache of every DayTile ever created, indexed by position, so tiles taken out of
     * tileContainer are reused on the next layout instead of rebuilt.
     */
    private val tiles = ArrayList<DayTile>()
    private var tileCount = 0
    private lateinit var swipeController: ScrollMotion
    /**
     * Number of whole cells that fit on screen; used as the ScrollMotion page size and to scale
     * scroll jumps.
     */
    private var swipeOffsetTiles = 0
    /**
     * Total pixel width of the laid-out tiles, that is tileCount times tileStep; the right margin
     * is placed here.
     */
    private var contentWidth2: Float = 0f
    private var leftMargin: QuadShape? = null
    private var rightMargin: QuadShape? = null

    private var componentName = "ForecastPanel"
    private var tileWidth: Float = 150f
    @JvmField
    var tileCountBase: Int = 0
    private var tileSelectionActive: Boolean = false
    private var forecastDayCount: Int = 0
    private var selectedTile: DayTile? = null
    /**
     * Fractional width of one cell; layoutTiles floors cumulative edges so the whole-pixel tile
     * widths add up without gaps.
     */
    private var tileStep: Float = 0.0f
    private lateinit var liveDateChangeTimer: Timer
    private var selectionFrame: QuadShape? = null
    private var focusRegistered: Boolean = false
    lateinit var timeBar: TimeBar

    private val tileContainer: LayoutContainer
    /**
     * Both handlers post their work through threadController instead of running the update
     * directly in the callback.
     */
    private val liveDateHandler: () -> Unit = {
        threadController.post { updateLiveDateTimer() }
    }
    private val selectedTileHandler: () -> Unit = {
        threadController.post { updateSelectedTile() }
    }

    private val keyListener2: ObjectEventListener<Any> = object: ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            val e = event as PixiKeyEvent
            handleKeyEvent(e)
        }
    }

    private val swipeListener: ObjectEventListener<Any> = object: ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            onSwipeOffset(swipeController.position)
        }
    }

    private val swipeOffsetListener: ObjectEventListener<Any> = object: ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
        }
    }

    private val themeListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            threadController.enqueue { layoutTiles() }
        }
    }

    private val locationChangeListener: ObjectEventListener<Any> = object : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            handleChange(event as DataEvent)
        }

        fun handleChange(value: DataEvent) {
            val locationDelta: LocationDelta = value.data as LocationDelta
            val weatherDelta = locationDelta.weather
            // && binds tighter than ||, so a refresh happens when the whole location or its info
            // changed, or when a weather delta exists and flags all or forecast.
            if (locationDelta.all || locationDelta.info || weatherDelta != null && (weatherDelta.all || weatherDelta.forecast)) {
                this@ForecastPanel.updateForecast()
            }
        }
    }

    private val momentListener: ObjectEventListener<Any> = object : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            handleChange(event as Moment)
        }

        fun handleChange(value: Moment) {
            this@ForecastPanel.updateSelectedTile()
        }
    }

    private val timeBarListener: ObjectEventListener<Any> = object : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            handleChange(event as Event)
        }

        fun handleChange(value: Event) {
            this@ForecastPanel.updateSelectedTile()
        }
    }

    private val liveDateListener: ObjectEventListener<Any> = object:ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            handleChange(event as Timer)
        }

        private fun handleChange(value: Timer) {
            updateForecast()
        }
    }

    private val stageUpdateListener = object : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            this@ForecastPanel.updateColors()
        }
    }

    /**
     * Does nothing before the panel has a stage; it is called from the stage UI event and again
     * when the margins are first created, so new margins pick up the theme at once.
     */
    private fun updateColors() {
        if (stage == null) {
            return
        }
        val theme = requireStage().uiManager
        leftMargin?.color = theme.getIntProperty("darkBackgroundColor")
        leftMargin?.alpha = theme.getFloatProperty("darkBackgroundAlpha")
        rightMargin?.color = theme.getIntProperty("darkBackgroundColor")
        rightMargin?.alpha = theme.getFloatProperty("darkBackgroundAlpha")
        weatherOverlay?.color = theme.getIntProperty("focusColor")
    }

    init {
        this.name = "ForecastPanel"
        isInteractive = true
        setConsumesMotion(true)
        setFocusOnStage(true)

        contentRoot = DisplayObjectContainer()
        addChild(contentRoot)

        contentRoot.addChild(swipeContainer)

        content.name = "content"
        swipeContainer.addChild(content)

        val layout = ContainerLayout()
        layout.mirrored = true
        layout.setItemSpacing(0f)
        tileContainer = LayoutContainer(layout)
        tileContainer.name = "tileContainer"
        tileContainer.setSkipInvisible(false)

        content.addChild(tileContainer)
    }

    private fun layoutTiles() {
        val timeZone = location.timeZone
        var dayStartTime = todayTimestamp

        val tileCount = this.tileCount
        // Surplus tiles are removed from the end only; a count of 0 or -1 skips trimming entirely.
        if (tileCount != -1 && tileCount != 0) {
            while (tileContainer.getChildren().size > tileCount) {
                tileContainer.removeChild(tileContainer.getChildAt(tileContainer.getChildren().size - 1))
            }
        }

        // Margins are created once, on the first layout, and only if marginsEnabled is true at
        // that moment; their height comes from tileContainer, which onValidate sizes before
        // calling layoutTiles.
        if (leftMargin == null && marginsEnabled) {
            leftMargin = this.createMarginTile()
            leftMargin!!.name = "leftMargin"
            leftMargin!!.setHeight(tileContainer.getHeight())
            content.addChild(leftMargin!!)

            rightMargin = this.createMarginTile()
            rightMargin!!.name = "rightMargin"
            rightMargin!!.setHeight(tileContainer.getHeight())
            content.addChild(rightMargin!!)
            this.updateColors()
        }

        var x = 0f
        for (i in 0 until tileCount) {
            // A tile already in the container is kept; otherwise the cached tile at the same index
            // is re-added, or a new one is made. New tiles start hidden until updateTileVisibility
            // shows them. setToday runs only at creation, while setHighlighted and setLast run on
            // every re-add.
            val tile = if (i < tileContainer.getChildren().size) {
                tileContainer.getChildAt(i) as DayTile
            } else {
                val tile0 = if (i < tiles.size) {
                    tiles[i]
                } else {
                    val tile1 = DayTile(this)
                    tile1.setToday(i == 0)
                    tile1.isVisible = false
                    tiles.add(tile1)
                    tile1
                }
                tile0.setHighlighted(i == 0)
                tile0.setLast(i == tileCount - 1)
                tileContainer.addChild(tile0)
                tile0
            }
            // Example with tileStep 93.5: the first tile gets floor(93.5)-0 = 93 and the second
            // gets floor(187)-floor(93.5) = 94, so every edge lands on a floored multiple of the
            // step.
            tile.setWidth((floor(tileStep + x) - floor(x)).toInt().toFloat())
            x += tileStep
            tile.setHeight(tileContainer.getHeight())
            // Example: startDayOffset 3 and forecastDayCount 7 mark tiles 3 to 6 as limited.
            tile.setLimited(startDayOffset != -1 && i >= startDayOffset && i < this.forecastDayCount)
            val moment = tile.getMoment()
            moment.timeZone = timeZone
            moment.setDeviceTimeZone(location.isDeviceTimeZone)
            moment.setLocalDay(dayStartTime)
            moment.localLock = true
            moment.dispatchChange()
            tile.requestRefresh()
            tile.validateLayout()
            if (tile.isNowTile() && tile.getWidth() > 0f) {
                // The tile covering the current time passes its width to the time bar.
                timeBar.setNowPosition(tile.getWidth())
            }
            // Steps forward a fixed 24 hours in milliseconds.
            dayStartTime += 86400000
        }
        // Margins need the final content width, and visibility needs validated tile positions, so
        // these steps run last and in this order.
        contentWidth2 = x
        updateMarginPositions()
        tileContainer.invalidate()
        tileContainer.validateLayout()
        updateTileVisibility()
    }

    private fun createMarginTile(): QuadShape {
        val m = QuadShape()
        m.setSize(marginSize.toFloat(), 40f)
        return m
    }

    private fun updateMarginPositions() {
        val rtl = Strings.isRtl
        val marginLeft = leftMargin
        if (marginLeft == null) return
        // Left to right, the left margin sits just left of the origin and the right one at the end
        // of the content. In RTL both are placed relative to tileContainer.x, which onValidate
        // sets to the panel width. rightMargin is always created together with leftMargin.
        val defaultX = floor(-marginLeft.getWidth())
        marginLeft.x = if (rtl) tileContainer.x - tileContainer.getWidth() - floor(marginLeft.getWidth()) else defaultX

        var rightX = floor(contentWidth2)
        if (rtl) rightX = tileContainer.x
        val marginRight = requireNotNull(rightMargin)
        marginRight.x = rightX
    }

    private fun updateSwipeController() {
        val index: Int = this.selectedTileIndex
        if (index == -1) return
        // In RTL the visibility value changes sign. A nonzero value scrolls to index +
        // d*(swipeOffsetTiles-1), truncated and clamped. Example: index 5, d 1 and 4 cells on
        // screen give 8, which becomes 6 when there are 7 tiles.
        var d: Float = swipeController.getCellVisibility(index.toFloat())
        if (Strings.isRtl) d = -d
        if (index == -1) {
            swipeController.snapToIndex()
        } else if (d != 0f) {
            var targetCell = (index + d * (swipeOffsetTiles - 1)).toInt()
            if (targetCell < 0) targetCell = 0
            if (targetCell > tileCount - 1) targetCell = tileCount - 1
            swipeController.scrollToCell(targetCell)
        }
    }

    private fun updateLiveDateTimer() {
        // Stopping first leaves only one pending tick; the delay is computed from the current
        // local time in the moment's time zone.
        liveDateChangeTimer.stop()
        val liveDate = TimeUtils.localNow(moment.timeZone)
        val next = computeNextLiveDate(liveDate)
        liveDateChangeTimer.setDelay(next)
        liveDateChangeTimer.start()
    }

    private fun updateSelectedTile() {
        val todayIndex = getTodayIndex()
        val selectedTileIndex = this.selectedTileIndex
        // Nothing to do when the tile for the moment's day is already selected.
        if (selectedTileIndex != -1 && selectedTileIndex == todayIndex) return

        var tileIndex = -1
        if (todayIndex != -1) tileIndex = todayIndex
        var tile: DayTile? = null
        if (tileIndex != -1) {
            // An empty container leaves tile null, which clears the selection below.
            if (tileContainer.getChildren().size != 0) {
                tile = tileContainer.getChildAt(tileIndex) as DayTile
            }
        }

        // Returning when nothing changed skips deselecting and redrawing the frame.
        if (this.selectedTile == tile) return

        val previousSelectedTile: DayTile? = this.selectedTile
        previousSelectedTile?.setSelected(false)
        if (tile != null) {
            tile.setSelected(true)
        } else {
            tileIndex = -1
        }
        this.selectedTile = tile
        this.selectedTileIndex = tileIndex
        if (tile != null) {
            if (tileSelectionActive) {
                // Scrolling to the selection happens only while tile selection is active.
                updateSwipeController()
            }
        }
        updateSelectionFrame()
    }

    private fun updateTileVisibility() {
        // Taking the minimum guards against the container holding fewer children than tileCount;
        // tiles being pressed keep their current visibility.
        val n = minOf(this.tileCount, tileContainer.getChildren().size)
        for (i in 0 until n) {
            val tile = tileContainer.getChildAt(i) as DayTile
            if (tile.isPressed()) continue

            this.updateTileVisible(tile)
        }
    }

    /**
     * The key listener is attached to the stage frame event only while the panel is focused or
     * forced focused. focusRegistered makes each add and remove happen once, and the TV overlay
     * follows the same flag.
     */
    private fun updateKeyListener() {
        if (this.stage == null) return
        var value = this.isFocused || this.forceFocus
        if (this.focusRegistered == value) return
        this.focusRegistered = value
        weatherOverlay?.isVisible = value
        if (value) {
            requireStage().frameEvent.add(this.keyListener2)
        } else {
            requireStage().frameEvent.remove(this.keyListener2)
        }
    }

    /**
     * Only detaches tiles from the container; the DayTile objects stay in tiles and are reused by
     * the next layout.
     */
    private fun removeAllTiles() {
        while (tileContainer.getChildren().size != 0) {
            tileContainer.removeChild(
                tileContainer.getChildAt(
                    tileContainer.getChildren().size - 1
                )
            )
        }
    }

    private fun getForecastDayCount(): Int {
        val n: Int = location.weather.forecast.findForecastDayCount()
        return n
    }

    // Delay until one second past the next local midnight
    private fun computeNextLiveDate(liveDate: Long): Long {
        // Example: at 10:00 local time the result is 14 hours plus 1 second, 50,401,000 ms.
        val dayL = TimeUtils.getDayStart(liveDate)
        return dayL + 86400000 + 1000 - liveDate
    }

    fun updateTileVisible(tile: DayTile) {
        // tx is the tile's left edge in panel coordinates. In RTL the panel width takes the place
        // of the container offset, matching the mirrored layout. The tile counts as visible when
        // any part overlaps [0, width].
        var tx = swipeContainer.x + tileContainer.x + tile.x
        if (Strings.isRtl) tx = swipeContainer.x + this.getWidth() + tile.x
        val visible = !(tx + tile.getWidth() < 0f + 0f || tx > this.getWidth() - 0f)
        if (tile.isVisible == visible) return

        // Example with width 400 and tile width 94: tx -100 gives a right edge of -6, so the tile
        // is hidden; tx -90 keeps it visible. Layout is validated only when a tile becomes
        // visible.
        tile.isVisible = visible
        if (visible) tile.validateLayout()
    }

    fun setForceFocus(forceFocus: Boolean) {
        this.forceFocus = forceFocus
        updateKeyListener()
    }

    protected override fun doDispose() {
        // swipeController and liveDateChangeTimer are lateinit and set in doInit, so they are
        // released only after initialization; the clock subscription is removed under the same
        // debug flag it was added with.
        if (this.isInitialized()) {
            swipeController.onIndex.remove(this.swipeOffsetListener)
            swipeController.onPosition.remove(this.swipeListener)
            swipeController.detachView()
            swipeController.dispose()

            liveDateChangeTimer.onTick.remove(liveDateListener)
            liveDateChangeTimer.stop()
        }

        UnitSystems.changed.remove(this.themeListener)
        Strings.onLocaleChange.unsubscribe(this.liveDateHandler)
        if (DebugFlags.trackClockChanges) TimeUtils.onClockChange.unsubscribe(this.selectedTileHandler)
    }

    protected override fun doInit() {
        // The scroller drags, is inverted and RTL, and does not snap. boundaryElasticity copies
        // marginSize here, so marginSize must be set before init.
        swipeController = ScrollMotion()
        swipeController.onPosition.add(this.swipeListener)
        swipeController.onIndex.add(this.swipeOffsetListener)
        swipeController.isDragEnabled = true
        swipeController.isInverted = true
        swipeController.isRtl = true
        swipeController.isSnapEnabled = false
        swipeController.boundaryElasticity = marginSize.toFloat()
        swipeController.attachView(this)

        UnitSystems.changed.add(this.themeListener)
        Strings.onLocaleChange.subscribe(this.liveDateHandler)
        if (DebugFlags.trackClockChanges) TimeUtils.onClockChange.subscribe(this.selectedTileHandler)

        // The 1000 ms delay is replaced by updateLiveDateTimer before the timer matters.
        liveDateChangeTimer = Timer(1000L)
        liveDateChangeTimer.onTick.add(liveDateListener)

        val scale = requireStage().uiManager.getDensityScale()
        val small = 48f * scale
        val normal = 70f * scale
        // Height is 48 or 70 density-scaled units, floored to whole pixels.
        setHeight(floor(if (AppBuildInfo.Flags.isSmallScreen()) small else normal))
    }

    protected override fun doStageAdded() {
        super.doStageAdded()

        // The focus overlay exists only on TV builds, is created once and stays hidden until
        // updateKeyListener shows it.
        if (AppBuildInfo.Flags.isTv() && !DebugFlags.hideFocusOverlay && weatherOverlay == null) {
            val overlay = WeatherOverlay(this)
            overlay.isVisible = false
            addChild(overlay)
            weatherOverlay = overlay
        }

        requireStage().uiManager.eventDispatcher.add(this.stageUpdateListener)
        moment.onChange.add(this.momentListener)

        location.onChange.add(this.locationChangeListener)
        timeBar.onVisibleChanged.add(this.timeBarListener)
        // updateForecast throws if the location has no id, so an attached panel needs a location
        // with an id.
        updateForecast()
        updateKeyListener()
    }

    protected override fun doStageRemoved() {
        // Listeners are removed before super.doStageRemoved while requireStage still works; the
        // frame listener is removed only if it was registered.
        requireStage().uiManager.eventDispatcher.remove(this.stageUpdateListener)

        moment.onChange.remove(this.momentListener)
        location.onChange.remove(this.locationChangeListener)
        timeBar.onVisibleChanged.remove(this.timeBarListener)
        if (this.focusRegistered) {
            requireStage().frameEvent.remove(this.keyListener2)
            this.focusRegistered = false
        }
        super.doStageRemoved()
    }

    private fun handleKeyEvent(e: PixiKeyEvent) {
        val keyCode = e.keyCode
        // Only key-down actions (0); 21 and 22 are the left and right keys
        if (e.action == 0) {
            if (keyCode == 21) {
                this.goToPreviousDay(e)
                e.consumed = true
            } else if (keyCode == 22) {
                this.goToNextDay()
                e.consumed = true
            }
        }
    }

    private fun goToPreviousDay(e: PixiKeyEvent) {
        // Stepping back to a day at or before the start of tomorrow returns to live instead.
        // Example: a moment at noon tomorrow gives noon today, which goes live. If the moment is
        // already live, a first key press signals the edge, while held-key repeats call goLive
        // again.
        val tomorrow = TimeUtils.getDayStart(TimeUtils.localNow(moment.timeZone)) + 86400000
        val previousDay = moment.localTimeMs - 86400000
        if (previousDay <= tomorrow) {
            if (moment.isLive() && e.repeatCount == 0) {
                val tracker = requireNotNull(requireStage().uiManager.controlTracker)
                tracker.notifyEdge()
                return
            }
            moment.goLive()
        } else {
            moment.setLocalDay(previousDay)
            moment.dispatchChange()
        }
    }

    private fun goToNextDay() {
        // Stepping forward has no upper bound here; the moment may move past the last forecast
        // day.
        moment.setLocalDay(moment.localTimeMs + 86400000)
        moment.dispatchChange()
    }

    private fun onSwipeOffset(value: Float) {
        var value = value
        // Flooring keeps the scrolled content on whole pixels.
        value = floor(value)
        swipeContainer.x = value
        this.updateTileVisibility()
    }

    private fun updateForecast() {
        if (location.id == null) throw RuntimeException("locationId is null")

        // Waits for location info; when it is present the timer, today's date and day count are
        // refreshed, and invalidateLayout makes onValidate rebuild the tiles.
        if (location.info == null) return

        this.updateLiveDateTimer()
        todayTimestamp = location.weather.forecast.createTodayDate()
        forecastDayCount = getForecastDayCount()
        this.invalidateLayout()
    }

    protected override fun handleMotion(e: PixiEvent): Boolean {
        val handled = super.handleMotion(e)
        if (!handled) return false
        // While the scroller is dragging, the motion is reported as not handled.
        if (swipeController.isDragging) return false
        return true
    }

    fun isLocked(): Boolean {
        return highlightToday
    }

    override var isVisible: Boolean get() {
        return super.isVisible
    } set(visible) = applyVisible(visible)

    fun getLocation(): Location {
        return location
    }

    fun getMoment(): Moment {
        return moment
    }

    fun setTileSelectionActive(selected: Boolean) {
        if (tileSelectionActive == selected) return

        tileSelectionActive = selected
        // Turning selection on scrolls straight to the selected tile.
        if (selected) updateSwipeController()
    }

    private fun updateSelectionFrame() {
        val selectedTile: DayTile? = selectedTile
        val scale = requireStage().uiManager.getDensityScale()

        selectionFrame?.let {
            it.isVisible = selectedTile != null
            if (selectedTile != null) {
                // The frame is a bar 2*scale pixels high, truncated to an int, and spans the tile
                // plus its left and right insets.
                val k = (2 * scale).toInt()
                it.x = selectedTile.x - selectedTile.getLeftInset()
                it.y = (k - k).toFloat()
                it.setSize(selectedTile.getWidth() + selectedTile.getLeftInset() + selectedTile.getRightInset(), k.toFloat())
            }
        }

        updateMarginPositions()

        // With focus, the selected tile takes it; with no selected tile, the panel focuses itself
        // only when forced.
        if (this.isFocused || this.forceFocus) {
            if (selectedTile != null) {
                selectedTile.setFocused(true)
            } else if (this.forceFocus) {
                setFocused(true)
            }
            weatherOverlay?.update()
        }
    }

    /**
     * Focus is handed to the selected tile when there is one instead of the panel; the key
     * listener is then updated to match.
     */
    override fun setFocused(focused: Boolean) {
        if (this.isFocused == focused) return

        if (!focused) {
            super.setFocused(false)
        } else {
            val selectedTile = this.selectedTile
            if (selectedTile != null) {
                selectedTile.setFocused(true)
            } else {
                super.setFocused(true)
            }
        }

        updateKeyListener()
        invalidate()
    }

    override fun onValidate() {
        // Skipped while the panel is hidden or has no stage; tile sizing reruns only when a layout
        // or render is pending.
        if(isVisible.not()) return
        if (this.stage == null) return
        val stage = requireStage()

        val scale = stage.uiManager.getDensityScale()
        if (layoutPending || renderPending) {
            tileWidth = floor(80 * scale)
            if (!AppBuildInfo.Flags.isSmallScreen()) tileWidth = floor(if (stage.isPortrait) 94 * scale else 114 * scale)
            // Example: width 400, scale 1, large landscape screen: tileWidth 114, cellCount
            // floor(343/114) = 3, tileStep 400/3.5 ≈ 114.3 and startPadding ≈ 57.1. With 7
            // forecast days, 7 tiles scroll. With 3 or fewer days, or fitToWidth, the count
            // becomes 3, tileStep 133.3 and padding 0.
            val tileCount2 = floor((width - tileWidth / 2f) / tileWidth)
            val cellCount = tileCount2.toInt()
            tileCount = forecastDayCount
            tileStep = width / (0.5f + cellCount)
            var startPadding = tileStep / 2f
            if (this.fitToWidth || tileCount <= cellCount) {
                tileCount = cellCount
                tileStep = width / cellCount.toFloat()
                startPadding = 0f
            }
            if (swipeOffsetTiles != cellCount) {
                swipeOffsetTiles = cellCount
            }

            tileContainer.setHeight(height)
            layoutTiles()
            tileContainer.validateLayout()
            // In RTL the mirrored container is anchored at the right edge.
            tileContainer.x = if (Strings.isRtl) width else 0f

            // The scroller is configured after layout so that item count and cell size match the
            // tiles just built.
            swipeController.itemCount = tileCount
            swipeController.cellSize = tileStep
            swipeController.pageSize = swipeOffsetTiles
            swipeController.startPadding = startPadding
            swipeController.contentPadding = width

            this.updateSelectedTile()
            this.updateSwipeController()
        }
        updateSelectionFrame()

        var hitRect = hitRect
        // The hit rectangle is created once and then resized to the panel.
        if (hitRect == null) {
            hitRect = Rectangle(0f, 0f, width, height)
            this.hitRect = hitRect
        } else {
            hitRect.width = width
            hitRect.height = height
        }
    }

    override fun getStyleName(): String {
        return componentName
    }

    fun onTileChanged(tile: DayTile?) {
        updateSwipeController()
    }

    fun setBackgroundColor(backgroundColor: Int) {
        this.backgroundColor = backgroundColor
    }

    fun setBackgroundAlpha(value: Float) {
        backgroundAlpha = value
    }

    /**
     * A panel becoming visible while attached to a parent refreshes its forecast.
     */
    private fun applyVisible(visible: Boolean) {
        if (super.isVisible == visible) return
        super.isVisible = visible
        if (this.parent == null) return
        if (visible) updateForecast()
    }

    fun setFitToWidth(value: Boolean) {
        fitToWidth = value
    }

    fun setStartDayOffset(startDayOffset: Int) {
        if (this.startDayOffset == startDayOffset) return
        this.startDayOffset = startDayOffset
        // Removing all tiles sends every tile back through the add path on the next layout, so
        // setHighlighted and setLast are applied again.
        this.invalidate()
        this.removeAllTiles()
    }

    fun setTileWidth(value: Float) {
        tileWidth = value
    }

    fun setHighlightToday(value: Boolean) {
        if (highlightToday == value) return
        highlightToday = value
        // Same reset as setStartDayOffset: invalidate, then detach every tile.
        invalidateLayout()
        removeAllTiles()
    }

    fun setMarginsEnabled(value: Boolean) {
        marginsEnabled = value
    }

    private fun getTodayIndex(): Int {
        // Returns the day offset of the panel's moment from todayTimestamp, or -1 when it falls
        // outside [0, tileCount-1]. Example: a moment two days later returns 2 when there are at
        // least 3 tiles.
        val daysPassed = TimeUtils.daysBetween(moment.localTime, todayTimestamp)
        if (daysPassed < 0 || daysPassed > tileCount - 1) return -1
        return daysPassed.toInt()
    }

    override val isFocused: Boolean get() {
        return super.isFocused
    }

    companion object {
        private val tempRect = Rectangle()
    }
}
