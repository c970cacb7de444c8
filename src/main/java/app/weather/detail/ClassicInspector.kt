/*
 * Builds a paged weather detail panel for a moment model: a temperature part sits at the top of a
 * first page, and a fixed list of weather parts flows down into further pages placed side by side
 * in a horizontally scrolled container. Parts are created on demand from a factory table and
 * cached by id. doInit must run first to create the main page, the temperature part and the
 * displayCache listeners. doStageAdded subscribes to model, unit-system and string changes, and
 * doStageRemoved unsubscribes. Changes update part values and invalidate, so onValidate re-places
 * every view, adds or drops pages and sizes the scroll state and control to the content.
 */
package app.weather.detail

import app.flags.AppBuildInfo
import app.landscape.ui2.TimeLabel
import app.telemetry.CrashReporting
import app.text2.FontStyle
import app.text2.TextField
import app.ui4.BaseControl
import app.units.UnitSystems
import app.layout.ContainerLayout
import i18n.Strings
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayUtil
import scene.MomentViewBase
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta
import kotlin.math.floor
import kotlin.math.max

class ClassicInspector(momentModel: MomentModel) : MomentViewBase(momentModel) {
    /**
     * Parts read these styles through their inspector reference, so they must be set before any
     * part's text field is first built.
     */
    lateinit var fontStyle: FontStyle
    lateinit var smallFontStyle: FontStyle
    lateinit var temperatureFontStyle: FontStyle

    private var inspectorName = "ClassicInspector"

    /** On a tablet the inspector stands alone over the landscape, so it takes the theme's "background" variant. */
    var isTabletMode = false
        set(value) {
            field = value
            name = if (value) "background" else null
        }
    private var textColor: Int = 0xffffff

    private var headerPart: WeatherPart? = null
    private lateinit var mainPage: BaseControl
    private lateinit var temperaturePart: TemperaturePart
    /**
     * Caches each part created by getPart under its id, so later layouts reuse the same instance;
     * it is emptied on dispose.
     */
    private val parts = HashMap<String, WeatherPart>()

    init {
        name = "inspector"
        // onValidate reads spacing as a row limit per page. With 6, the first page holds five
        // parts below the temperature and later pages hold seven; with 8, it is seven and nine.
        var v = if (AppBuildInfo.Flags.alternateLayout()) 8 else 6
        spacing = v
    }

    override fun getStyleName(): String = inspectorName

    private fun createPart(name: String): WeatherPart {
        // Every id in both part lists, plus the location id, is registered, so this throws only
        // for an unregistered id.
        val factory = PART_FACTORIES[name] ?: throw IllegalStateException("Required value was null.")

        return factory()
    }

    /**
     * Creates and stores a part on first request; repeated calls with the same id return the same
     * instance.
     */
    private fun getPart(name: String): WeatherPart {
        return parts[name]
            ?: run {
                val part = createPart(name)
                parts.put(name, part)
                part
            }
    }

    override fun getTemperatureTextField(): TextField {
        // Needs doInit to have run, and throws ClassCastException if the temperature part's view
        // is not a TextField.
        return temperaturePart.view as TextField
    }

    override fun createSkinInfo(): TimeLabel? {
      return null
    }

    /**
     * Only attached cached parts are refreshed; cached parts never laid out are skipped.
     */
    override fun onStageEvent() {
        temperaturePart.refresh()
        parts.values.forEach {
            if (it.isAttached) {
                it.refresh()
            }
        }
    }

    /**
     * Invalidating after the value updates makes onValidate re-measure views whose text may have
     * changed size.
     */
    private fun refreshAllParts() {
        temperaturePart.updateValues()
        parts.values.forEach {
            if (it.isAttached) {
                it.updateValues()
            }
        }
        invalidate()
    }

    override fun layout() {
        momentModel.location.weather.current.lastResponseProviderId
        // With updatePending cleared, the next onValidate lays out without the extra provider slot
        // on the first page.
        updatePending = false
        refreshAllParts()
    }

    override fun doBeforeChildrenDispose() {
        // The displayCache listeners are added in doInit, so they are removed only once
        // initialization has happened.
        if (isInitialized()) {
            displayCache.onIndex.remove(settingsListener)
            displayCache.onPosition.remove(sizeListener)
            displayCache.dispose()
        }
        // Parts are detached and the cache is cleared before the base class disposes the children.
        parts.values.forEach { if (it.isAttached) it.detach() }
        parts.clear()
        super.doBeforeChildrenDispose()
    }

    private fun setHorizontalPosition(horizontalPosition: Float) {
        // Flooring keeps the pages on whole pixels while paging.
        scrolledContainer.x = floor(horizontalPosition)
    }

    override fun doInit() {
        super.doInit()
        // The stage must exist here, since every size below is multiplied by its dpi scale.
        val scale = requireStage().uiManager.dpiScale

        (scrolledContainer.layout as ContainerLayout).setItemSpacing(8f * scale)


        displayCache.onPosition.add(sizeListener)
        displayCache.onIndex.add(settingsListener)
        displayCache.pageSize = 1
        displayCache.startPadding = 0f

        // mainPage becomes items[0], the first column that onValidate fills.
        mainPage = BaseControl()

        temperaturePart = TemperaturePart()
        temperaturePart.attach(this, mainPage)

        items.add(mainPage)
        scrolledContainer.addChild(mainPage)

        width = 275f * scale

        scrolledContainer.setMinHeight(100f * scale)
    }

    override fun doStageAdded() {
        super.doStageAdded()

        momentModel.onChange.add(modelListener)
        UnitSystems.changed.add(threadListener)
        Strings.onChanged.add(stageListener2)

        refresh()
    }

    override fun doStageRemoved() {
        momentModel.onChange.remove(modelListener)
        UnitSystems.changed.remove(threadListener)
        Strings.onChanged.remove(stageListener2)

        super.doStageRemoved()
    }

    override fun onValidate() {
        // Before doInit, mainPage and temperaturePart are uninitialized, so layout is skipped.
        if (!isInitialized()) return
        val scale = requireStage().uiManager.dpiScale
        val margin = 4f * scale
        val gap = 25 * scale
        // The content width leaves 16 dp of the control width, for example 550 - 16 * 2 = 518 at
        // scale 2.
        val autoLayoutWidth = width - 16f * scale
        val layoutSpacing = (4 * scale).toInt()
        var yPosition = 0f

        headerPart?.let { part ->
            part.view.let { view ->
                view.x = autoLayoutWidth / 2f - DisplayUtil.getWidthOf(view) / 2f
                view.y = yPosition
                yPosition += DisplayUtil.getHeightOf(view) + layoutSpacing
            }
        }

        val temperatureView = temperaturePart.view
        // Shifts the temperature text up by 4 dp, tightening the gap under the header.
        val temperatureFontGap = -4 * scale
        val x = autoLayoutWidth / 2f - DisplayUtil.getWidthOf(temperatureView) / 2f
        var y = yPosition + temperatureFontGap
        // The temperature view is positioned only while it is a child of mainPage.
        if (temperatureView.parent === mainPage) {
            temperatureView.x = floor(x)
            temperatureView.y = floor(y)
        }

        // Parts on the first page start directly below the temperature view.
        y = temperatureView.y + DisplayUtil.getHeightOf(temperatureView)
        var columnCount = spacing - 2
        // When an update is pending, the first page gets one more row, which the provider part
        // fills.
        if (updatePending) columnCount += 1

        var column = 0
        var row = 0
        var pageHeight = 0f
        lateinit var page: BaseControl

        val providerPart = getPart(PART_PROVIDER)
        val partIds = if (AppBuildInfo.Flags.alternateLayout()) ALTERNATE_PART_IDS else DEFAULT_PART_IDS
        var replaceProviderPart = false
        var index = 0
        while (index < partIds.size) {
            // Reaches the last row of the first page only while an update is pending. The provider
            // is placed there once, and index-- makes the current id lay out on the next pass.
            val isFirst = updatePending && column == 0 && row == columnCount
            var part = getPart(partIds[index])
            if (!isFirst) {
                // After the provider has been placed early, its regular place in the list is
                // skipped.
                if (part === providerPart && replaceProviderPart) {
                    index++
                    continue
                }
            } else if (!replaceProviderPart) {
                // the provider takes this slot, the current id is laid out on the next pass
                index--
                part = providerPart
                replaceProviderPart = true
            }
            // Pages are created as needed and reused by column index on later layouts.
            if (column >= items.size) {
                page = BaseControl()
                scrolledContainer.addChild(page)
                items.add(page)
            } else {
                page = items[column]
            }

            if (!part.isAttached) {
                part.attach(this, page)
            }
            val view = part.view
            // An invisible view takes no row and does not move y.
            if (view.isVisible) {
                val parent = view.parent
                    ?: throw RuntimeException("view.parent is null, view=$view, part=$part, attached=${part.isAttached}")
                // A cached view may still sit on the page it had in an earlier layout, so it is
                // moved to this column's page.
                if (parent != page) {
                    view.requireParent().removeChild(view)
                    page.addChild(view)
                }
                // The control is validated before its size is read below.
                if (view is BaseControl) {
                    view.validateLayout()
                }
                // In right-to-left mode, views align to the right edge of the content width,
                // keeping the same margin.
                if (!Strings.rtl) {
                    view.x = floor(margin)
                } else {
                    view.x = floor(autoLayoutWidth - DisplayUtil.getWidthOf(view) - margin)
                }
                view.y = y
                // viewHeight is the view's bottom edge. A negative height counts as 0, and the
                // height is truncated, so y 120.5 and height 30.7 give 150.5.
                val viewHeight = y + max(0f, DisplayUtil.getHeightOf(view)).toInt()
                val nextY = viewHeight + layoutSpacing
                pageHeight = max(pageHeight, nextY)
                // A page ends when its last row is filled and ids remain. The next page starts at
                // layoutSpacing and has the full spacing row limit.
                if (row == columnCount && index + 1 < partIds.size) {
                    page.setSize(autoLayoutWidth, viewHeight)
                    page.validateLayout()
                    columnCount = spacing
                    column++
                    row = 0
                    y = layoutSpacing.toFloat()
                } else {
                    row++
                    y = nextY
                }
            }
            index++
        }
        // pageHeight is the largest bottom edge plus spacing on any page, because it is never
        // reset between columns.
        page.setSize(autoLayoutWidth, pageHeight)
        page.validateLayout()
        // remove unused pages
        var i = column + 1
        while (i < items.size) {
            val item = items[i]
            scrolledContainer.removeChild(item)
            // Reports a non-fatal exception if mainPage is among the removed items.
            if (mainPage === item) {
                CrashReporting.recordException(IllegalStateException("main page removed"))
            }
            items.removeAt(i)
            i--
            i++
        }
        // The paging state gets the page count, the gap and a cell width equal to the content
        // width.
        displayCache.itemCount = items.size
        displayCache.spacing = gap
        displayCache.cellSize = autoLayoutWidth
        (scrolledContainer.layout as ContainerLayout).setPadding(gap)
        scrolledContainer.invalidate()
        scrolledContainer.validateLayout()
        val contentHeight = scrolledContainer.height.toInt()
        var overScrollHeight = contentHeight
        // The page indicator is added below the content and counted in the total height only when
        // the skin is shown and the indicator is in the tree.
        if (isSkinVisible && lazyView.parent != null) {
            lazyView.pageCount = items.size
            lazyView.y = scrolledContainer.height
            lazyView.width = width
            lazyView.validateLayout()
            overScrollHeight += lazyView.height.toInt()
        }
        // Clamps the selected page when pages were removed.
        if (displayCache.index > (items.size - 1)) {
            displayCache.index = items.size - 1
        }
        if (isActive) {
            scrollState.x = 0f
            scrollState.y = 0f
            // The world clip rect is invalidated only when the clip size really changes.
            if (scrollState.width != width
                || scrollState.height.toInt() != overScrollHeight) {
                scrollState.width = width
                scrollState.height = overScrollHeight.toFloat()
                invalidateWorldClipRect()
            }
            clipRect = scrollState
        }
        DisplayUtil.setSizeIfResizable(overlay, width, overScrollHeight.toFloat())
        // The overlay and the control get the same size, which includes any page indicator.
        applySize(width, overScrollHeight.toFloat(), false)
    }

    override fun invalidate() {
        super.invalidate()
        if (isInitialized()) {
            scrolledContainer.invalidate()
        }
    }

    /**
     * A full or location change triggers refresh(). Otherwise only weather or day changes update
     * the parts, and other deltas are ignored.
     */
    private val modelListener = ObjectEventListener<DataEvent> { e ->
        val delta = e.data as MomentModelDelta
        if (!delta.all && delta.location == null) {
            if (delta.all || delta.weather || delta.day) {
                refreshAllParts()
            }
        } else {
            refresh()
        }
    }

    private val threadListener = ObjectEventListener<Any?> {
        // The value update is deferred through threadController instead of running inside the
        // dispatch.
        threadController.runLater { refreshAllParts() }
    }

    private val stageListener2: () -> Unit = {
        threadController.runLater { refreshAllParts() }
    }

    private val sizeListener = ObjectEventListener<Any?> {
        // Moves the pages horizontally to follow the paging position.
        setHorizontalPosition(displayCache.position)
    }

    private val settingsListener = ObjectEventListener<Any?> {
        // Keeps the page indicator on the selected page, then signals invalidation.
        if (isSkinVisible) {
            lazyView.selectedIndex = displayCache.index
        }
        invalidateSignal.dispatch(null)
    }

    companion object {
        private const val PART_LOCATION: String = "location"

        private const val PART_WIND: String = "wind"
        private const val PART_PRESSURE: String = "pressure"
        private const val PART_HUMIDITY: String = "humidity"
        private const val PART_DESCRIPTION: String = "description"
        private const val PART_FEELS_LIKE: String = "feelsLike"
        private const val PART_UV_INDEX: String = "uvIndex"
        private const val PART_MOON_PHASE: String = "moonPhase"
        private const val PART_SUN_RISE_SET: String = "sunRiseSet"
        private const val PART_DAY_LENGTH: String = "dayLength"
        private const val PART_VISIBILITY: String = "visibility"
        private const val PART_DEW_POINT: String = "dewPoint"
        private const val PART_WATER: String = "water"
        private const val PART_PROVIDER: String = "provider"
        private const val PART_FORECAST_PROVIDER: String = "forecastProvider"

        /**
         * Defines the layout order; the provider part is tenth, unless the pending-update slot
         * places it earlier.
         */
        private val DEFAULT_PART_IDS = arrayOf(
            PART_DESCRIPTION,
            PART_WIND,
            PART_FEELS_LIKE,
            PART_PRESSURE,
            PART_WATER,
            PART_HUMIDITY,
            PART_UV_INDEX,
            PART_VISIBILITY,
            PART_DEW_POINT,
            PART_PROVIDER,
            PART_SUN_RISE_SET,
            PART_DAY_LENGTH,
            PART_MOON_PHASE
        )
        private val ALTERNATE_PART_IDS = arrayOf(
            PART_DESCRIPTION,
            PART_WIND,
            PART_FEELS_LIKE,
            PART_WATER,
            PART_PRESSURE,
            PART_HUMIDITY,
            PART_FORECAST_PROVIDER
        )

        /**
         * Insertion order is kept; the location factory is registered, but its id appears in
         * neither list.
         */
        private val PART_FACTORIES: LinkedHashMap<String, () -> WeatherPart> = LinkedHashMap()


        init {
            PART_FACTORIES[PART_LOCATION] = { LocationTitlePart() }
            PART_FACTORIES[PART_WIND] = { WindPart() }
            PART_FACTORIES[PART_DESCRIPTION] = { DescriptionPart() }
            PART_FACTORIES[PART_FEELS_LIKE] = { FeelsLikePart() }
            PART_FACTORIES[PART_PRESSURE] = { PressurePart() }
            PART_FACTORIES[PART_HUMIDITY] = { HumidityPart() }
            PART_FACTORIES[PART_WATER] = { WaterTemperaturePart() }
            PART_FACTORIES[PART_UV_INDEX] = { UvIndexPart() }
            PART_FACTORIES[PART_VISIBILITY] = { VisibilityPart() }
            PART_FACTORIES[PART_DEW_POINT] = { DewPointPart() }
            PART_FACTORIES[PART_PROVIDER] = { AntennaLinkPart() }
            PART_FACTORIES[PART_SUN_RISE_SET] = { SunTimesPart() }
            PART_FACTORIES[PART_DAY_LENGTH] = { DayLengthPart() }
            PART_FACTORIES[PART_MOON_PHASE] = { MoonPhasePart() }
            PART_FACTORIES[PART_FORECAST_PROVIDER] = { ProviderButton() }
        }
    }

}
