/*
 * Lays out a phone-sized weather inspector for a moment model: a header row with time, temperature
 * and wind, then weather and sun/moon items set two per row on pages inside a horizontally
 * scrolled container. Items are made lazily by key through the companion's factories and kept in
 * partCache. onValidate walks partKeys in order, attaching each item to its page, placing visible
 * ones and breaking pages when rows run out or before sunRise. doInit must run before onValidate,
 * since it creates the lateinit header parts and mainPage. Model, unit and string listeners live
 * only while on stage and lead to refresh or updateParts.
 */
package app.inspector

import app.landscape.ui2.TimeLabel
import app.text2.FontStyle
import app.text2.TextField
import app.text2.TextFieldFactory
import app.time.TimeFormatHolder
import app.ui4.BaseControl
import app.units.UnitSystems
import i18n.Strings
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayUtil
import scene.MomentViewBase
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta
import java.util.HashMap
import kotlin.math.floor

class PhoneInspector(momentModel: MomentModel): MomentViewBase(momentModel) {
    lateinit var fontStyle: FontStyle
    lateinit var smallFontStyle: FontStyle
    lateinit var hugeFontStyle: FontStyle
    lateinit var windFontStyle: FontStyle

    private lateinit var mainPage: BaseControl
    private lateinit var temperaturePart: ViewRenderer
    private lateinit var timePart: MomentItem
    private lateinit var windPart: WindItem
    private var rowHeight: Int = 0
    /**
     * Text fields per id, reused across calls; nothing in this class removes entries.
     */
    private val textFields = HashMap<String, TextField>()

    /**
     * The text field an item shows its text in, made once per id with the inspector's font and
     * named by the id.
     */
    fun findTextField(id: String): TextField {
        return textFields.getOrPut(id) {
            TextFieldFactory.createTextField(textStyle()).also { it.name = id }
        }
    }


    /**
     * Follows the paging position by sliding the scrolled container, floored to whole pixels.
     */
    private val positionListener = ObjectEventListener<Any?> { applyPosition(displayCache.position) }
    /**
     * Fires when the shown page index changes; lazyView's selection follows it only while the skin
     * is visible, but a redraw is always requested.
     */
    private val unitsListener = ObjectEventListener<Any?> {
        if (isSkinVisible) {
            lazyView.selectedIndex = displayCache.index
        }
        invalidateSignal.dispatch(null)
    }

    /**
     * A full or location change rebuilds the layout; a weather- or day-only change just reloads
     * item data; any other delta is ignored.
     */
    private val modelListener = ObjectEventListener<DataEvent> { value ->
        val delta = value.data as MomentModelDelta
        if (delta.all || delta.location != null) {
            refreshLayout()
        } else if (delta.weather || delta.day) {
            updateParts()
        }
    }

    /**
     * Unit changes are posted through threadController instead of updating inside the listener.
     */
    private val settingsListener = ObjectEventListener<Any?> { threadController.post(SettingsRefreshTask(this)) }

    private var inspectorStyleName = "PhoneInspector"

    /** When true, each change of the inspector's size asks its host to redraw it (invalidateSignal). */
    @JvmField
    var invalidateOnResize = false
    private val boundsSizeListener = ObjectEventListener<Any?> { if (invalidateOnResize) invalidateSignal.dispatch(null) }

    /**
     * With the font style off, the inspector's text is made in the stage's plain text style
     * instead of the font style its skin gives it.
     */
    var isFontStyleEnabled = true
    private fun textStyle(): FontStyle =
        if (isFontStyleEnabled) fontStyle else stage?.uiManager?.root?.textFontStyle ?: fontStyle

    /**
     * The size listener is added once here and stays for the inspector's lifetime.
     */
    init {
        name = "PhoneInspector"
        spacing = 4
        onSizeChanged.addEventListener(boundsSizeListener)
    }
    /**
     * Tint handed to texts from createText; setMultColor only stores it, so texts made earlier
     * keep the tint they got.
     */
    private var multColor = 0xFFFFFF

    override fun getStyleName(): String = inspectorStyleName

    /**
     * Stateless factories, one per key in partKeys, shared by every inspector through the
     * companion map.
     */
    private object DescriptionFactory: Function0<WeatherDescriptionItem> {
        override fun invoke(): WeatherDescriptionItem {
            return WeatherDescriptionItem()
        }
    }

    private object FeelsLikeFactory: Function0<FeelsLikeItem> {
        override fun invoke(): FeelsLikeItem {
            return FeelsLikeItem()
        }
    }

    private object PressureFactory : Function0<PressureItem> {
        override fun invoke(): PressureItem {
            return PressureItem()
        }
    }

    private object HumidityFactory : Function0<HumidityItem> {
        override fun invoke(): HumidityItem {
            return HumidityItem()
        }
    }

    private object WaterFactory : Function0<WaterItem> {
        override fun invoke(): WaterItem {
            return WaterItem()
        }
    }

    private object UvIndexFactory : Function0<UvIndexItem> {
        override fun invoke(): UvIndexItem {
            return UvIndexItem()
        }
    }

    private object VisibilityFactory : Function0<VisibilityItem> {
        override fun invoke(): VisibilityItem {
            return VisibilityItem()
        }
    }

    private object DewPointFactory : Function0<DewPointItem> {
        override fun invoke(): DewPointItem {
            return DewPointItem()
        }
    }

    private object ProviderFactory : Function0<ProviderItem> {
        override fun invoke(): ProviderItem {
            return ProviderItem()
        }
    }

    private object SunRiseFactory : Function0<SunriseItem> {
        override fun invoke(): SunriseItem {
            return SunriseItem()
        }
    }

    private object SunSetFactory : Function0<SunsetItem> {
        override fun invoke(): SunsetItem {
            return SunsetItem()
        }
    }

    private object DayLengthFactory : Function0<DayLengthItem> {
        override fun invoke(): DayLengthItem {
            return DayLengthItem()
        }
    }

    private object MoonPhaseFactory : Function0<MoonPhaseItem> {
        override fun invoke(): MoonPhaseItem {
            return MoonPhaseItem()
        }
    }

    /**
     * Posted by refreshAction when strings change; does the same work as SettingsRefreshTask.
     */
    private class ClockRefreshTask(private val inspector: PhoneInspector): Function0<Unit> {
        override fun invoke() {
            inspector.updateParts()
        }
    }

    private class SettingsRefreshTask(private val inspector: PhoneInspector): Function0<Unit> {
        override fun invoke() {
            inspector.updateParts()
        }
    }

    companion object {
        /**
         * Layout order of the grid: onValidate places items in this order, not the factory map's,
         * and "sunRise" here also steers the page-break rule.
         */
        private val partKeys = arrayOf(
            "description", "feelsLike", "pressure", "water", "humidity",
            "uvIndex", "visibility", "dewPoint", "provider", "sunRise", "sunSet", "dayLength", "moonPhase")

        /**
         * createPart throws through checkNotNull for any key missing from this map.
         */
        private val factories: HashMap<String, Function0<InspectorItem>> = HashMap()

        init {
            factories["description"] = PhoneInspector.DescriptionFactory
            factories["feelsLike"] = PhoneInspector.FeelsLikeFactory
            factories["pressure"] = PhoneInspector.PressureFactory
            factories["humidity"] = PhoneInspector.HumidityFactory
            factories["water"] = PhoneInspector.WaterFactory
            factories["uvIndex"] = PhoneInspector.UvIndexFactory
            factories["visibility"] = PhoneInspector.VisibilityFactory
            factories["dewPoint"] = PhoneInspector.DewPointFactory
            factories["provider"] = PhoneInspector.ProviderFactory
            factories["sunRise"] = PhoneInspector.SunRiseFactory
            factories["sunSet"] = PhoneInspector.SunSetFactory
            factories["dayLength"] = PhoneInspector.DayLengthFactory
            factories["moonPhase"] = PhoneInspector.MoonPhaseFactory
        }
    }

    private val partCache: HashMap<String, InspectorItem> = HashMap()

    /**
     * Kept in a field so the same function instance can be unsubscribed in doStageRemoved.
     */
    private val refreshAction: () -> Unit = { threadController.post(ClockRefreshTask(this)) }

    fun createText(style: String): TextField {
        var out = TextFieldFactory.createTextField(textStyle())
        out.setMultColor(multColor)
        return out
    }

    override fun getTemperatureTextField(): TextField = temperaturePart.view as TextField

    /**
     * Null until doInit has run, since timePart is lateinit.
     */
    override fun createSkinInfo(): TimeLabel? = if (isInitialized()) timePart.view as TimeLabel else null

    /** The tint the items give their text: the colour the stage's ui manager names. */
    fun textColor(): Int = color2

    /** The alpha the items give their text. */
    fun textAlpha(): Float = alpha2

    /**
     * Header parts always update; cached items update only while attached.
     */
    override fun onStageEvent() {
        temperaturePart.update()
        windPart.update()
        for (entry in partCache.entries) {
            val item = entry.value
            if (!item.isAttached) continue
            item.update()
        }
    }


    override fun layout() {
        momentModel.location.weather.current.lastResponseProviderId
        // Clearing updatePending drops the extra first-page row and the provider's reserved cell
        // at the next validation; updateParts then invalidates.
        updatePending = false
        updateParts()
    }

    /**
     * The displayCache listeners are added in doInit, so they are removed only if init ran; cached
     * items are detached and dropped, so getPart creates fresh ones afterwards.
     */
    override fun doBeforeChildrenDispose() {
        if (isInitialized()) {
            displayCache.onIndex.remove(unitsListener)
            displayCache.onPosition.remove(positionListener)
            displayCache.detachView()
        }
        for (entry in partCache.entries) {
            val item = entry.value
            if (!item.isAttached) continue
            item.detach()
        }
        partCache.clear()
        super.doBeforeChildrenDispose()
    }

    /**
     * Sets up paging at one page per view starting at page 0; mainPage becomes page 0 and holds
     * the three header parts.
     */
    override fun doInit() {
        super.doInit()
        displayCache.onPosition.add(positionListener)
        displayCache.onIndex.add(unitsListener)
        displayCache.index = 0
        displayCache.pageSize = 1
        displayCache.startPadding = 0f
        val scale = requireStage().uiManager.dpiScale
        mainPage = BaseControl()
        mainPage.name = "mainPage"
        // Header row height, 48 dp: at scale 2 it is 96 px, and the first grid row starts at that
        // y.
        rowHeight = (48 * scale).toInt()
        timePart = MomentItem()
        timePart.attach(this, mainPage)
        temperaturePart = TemperatureItem()
        temperaturePart.attach(this, mainPage)
        windPart = WindItem()
        windPart.attach(this, mainPage)
        items.add(mainPage)
        scrolledContainer.addChild(mainPage)
    }


    override fun onValidate() {
        stage ?: return
        if (!isInitialized()) return;
        val scale = requireStage().uiManager.dpiScale
        val margin = 8 * scale
        val paddingX = margin
        val w = width
        val spacingX = margin
        val spacingY = 4 * scale
        // 95 dp wide for a 24-hour clock, 120 dp otherwise; at scale 2 that is 190 or 240 px.
        val timeLabelWidth = (if (TimeFormatHolder.format.is24Hour()) 95f else 95f + 25f) * scale
        val timeLabelHeight = (36f + 1f) * scale
        DisplayUtil.setSizeIfResizable(timePart.view, timeLabelWidth, timeLabelHeight)
        val timeLabelX = paddingX - paddingX
        timePart.view.x = floor(timeLabelX)
        timePart.view.y = floor(spacingY.toDouble()).toFloat()
        val windPartWidth = 82 * scale
        // Centres the temperature: w 400 and a width of 100 give x 150; it is placed only while
        // its view is still a child of mainPage.
        val tempX = w / 2f - DisplayUtil.getWidthOf(temperaturePart.view) / 2f
        val tempY = spacingY - spacingY
        val tempPartView = temperaturePart.view
        if (tempPartView.parent === mainPage) {
            tempPartView.x = floor(tempX)
            tempPartView.y = floor(tempY)
        }
        val windPartView = windPart.view
        // Wind takes half of what is left after 82 dp and is right-aligned: w 400 at scale 1 gives
        // width 159 and x 241.
        DisplayUtil.setSizeIfResizable(windPartView, (w + 0f - windPartWidth) / 2f, rowHeight.toFloat())
        DisplayUtil.invalidate(windPartView)
        val windPartX = w - DisplayUtil.getWidthOf(windPartView)
        windPartView.x = floor(windPartX)
        windPartView.y = floor(spacingY.toDouble()).toFloat()
        var pageFlags = 0
        val creationX = paddingX
        var pageIndex0 = 0
        var columnIndex = 0
        var rowIndex = 0
        var creationY = rowHeight.toFloat()
        var pendingGap = spacingY.toInt()
        var rowBottom = 0f
        var maxColumnHeight = 0
        // Rows per page come from spacing minus 2; with spacing 4 from init that is 2 rows, or 3
        // on the first page while an update is pending, until the first break resets it.
        var availableRows = if (updatePending) spacing - 2 + 1 else spacing - 2
        val pendingPart = getPart("provider")
        var pendingPartRemoved = 0
        var page: BaseControl? = null
        var i = 0
        val n = partKeys.size
        while (i < n) {
            // While an update is pending, the provider item takes the last cell of the first page
            val flags = if (updatePending && pageIndex0 == 0 && rowIndex == availableRows - 1 && columnIndex == 1) 1 else pageFlags
            var part = getPart(partKeys[i])
            if (flags == 0) {
                if (part === pendingPart && pendingPartRemoved != 0) {
                    i += 1
                    continue
                }
            } else {
                // The provider is swapped into this cell once; stepping i back retries the current
                // key at the next cell, and the provider's own key is skipped later.
                if (pendingPartRemoved == 0) {
                    pendingPartRemoved = 1
                    i -= 1
                    part = pendingPart
                }
            }
            // Pages are created only when needed; existing pages are reused by index.
            if (pageIndex0 >= items.size) {
                page = BaseControl()
                page.name = "page"
                scrolledContainer.addChild(page)
                items.add(page)
            } else {
                page = items.get(pageIndex0)
            }
            if (!part.isAttached) {
                part.attach(this, page)
            }
            val view = part.view
            if (view.isVisible) {
                // A view placed on another page by an earlier pass is moved to the current one.
                if (view.parent !== page) {
                    view.requireParent().removeChild(view)
                    page.addChild(view)
                }
                if (view is BaseControl) {
                    view.validateLayout()
                }
                val x = if (columnIndex == 0) {
                    creationX
                } else {
                    spacingX + creationX
                }
                // Column 0 starts at the left padding; column 1 is right-aligned, spacingX from
                // the right edge.
                if (columnIndex == 0) {
                    view.x = floor(x)
                } else {
                    view.x = floor(w + 0f - DisplayUtil.getWidthOf(view) - spacingX)
                }
                view.y = creationY
                // A row is as tall as its taller cell: heights 40 and 52 move the next row to
                // creationY + 52 + spacingY.
                maxColumnHeight = kotlin.math.max(maxColumnHeight.toFloat(), DisplayUtil.getHeightOf(view)).toInt()
                columnIndex += 1
                if (columnIndex == 2) {
                    rowIndex += 1
                    rowBottom = (creationY + maxColumnHeight).toFloat()
                    creationY = rowBottom + pendingGap
                    columnIndex = 0
                    maxColumnHeight = 0
                }
                // Breaks when the page's rows are full and keys remain, or when the next key is
                // sunRise and fewer than 2 cells are free; with 2 rows, rowIndex 1 and columnIndex
                // 1, free cells are 4 - 3 = 1, so sunRise starts a new page.
                var shouldPageBreak = (rowIndex == availableRows && i + 1 < n) || ((if (i + 1 < partKeys.size) partKeys[i + 1] else null) == "sunRise" && 2 * availableRows - (2 * rowIndex + columnIndex) < 2)
                if (shouldPageBreak) {
                    // The finished page is as tall as its last completed row; the next page
                    // restarts at the top gap with the normal row count.
                    page.setSize(w + 0f, rowBottom)
                    page.validateLayout()
                    availableRows = spacing - 2
                    pageIndex0 += 1
                    creationY = pendingGap.toFloat()
                    columnIndex = 0
                    rowIndex = 0
                    rowBottom = 0f
                }
                i += 1
                continue
            }
            i += 1
        }
        // The last page's height includes a half-filled row.
        rowBottom = (creationY + maxColumnHeight).toFloat()
        // page is assigned on every loop pass, so it is set whenever partKeys is non-empty.
        checkNotNull(page)
        page.setSize(w + 0f, rowBottom)
        page.validateLayout()
        // Drops pages past the last one used; the index stays fixed while the list shrinks under
        // it.
        val firstUnusedPage = pageIndex0 + 1
        var pageCount = items.size
        while (firstUnusedPage < pageCount) {
            val item = items.get(firstUnusedPage)
            scrolledContainer.removeChild(item)
            items.removeAt(firstUnusedPage)
            pageCount -= 1
        }
        displayCache.spacing = margin * 2f
        displayCache.cellSize = w - margin * 2f
        scrolledContainer.invalidate()
        displayCache.itemCount = items.size
        scrolledContainer.validateLayout()
        // clipY is the bottom of the first page plus a margin; lazyView is lifted so 80% of it
        // sits above that line and the rest adds to the clip: height 50 gives y = clipY - 40 and
        // 10 extra px.
        var clipY = (margin + items.get(0).height).toInt()
        var clipHeight = 0
        if (isSkinVisible && lazyView.parent != null) {
            lazyView.pageCount = items.size
            lazyView.width = w + 0f
            lazyView.validateLayout()
            val lazyHeight = lazyView.height.toInt()
            val cutY = lazyHeight.toFloat() * 0.8f
            lazyView.y = clipY - cutY
            clipHeight = lazyHeight - cutY.toInt()
        } else {
            // Without the visible lazyView the clip extends only 4 dp below the first page.
            clipHeight = (4f * scale).toInt()
        }
        clipHeight += clipY
        // Keeps the shown page index valid after pages were removed.
        if (displayCache.index > items.size - 1) {
            displayCache.index = items.size - 1
        }
        // The clip rectangle is set only while active; its height also sets the inspector's own
        // size below.
        if (isActive) {
            scrollState.x = 0f
            scrollState.y = 0f
            scrollState.width = w + 0f
            scrollState.height = clipHeight.toFloat()
            clipRect = scrollState
        }
        DisplayUtil.setSizeIfResizable(overlay, w + 0f, clipHeight.toFloat())
        applySize(w + 0f, clipHeight.toFloat(), false)
    }

    private fun createPart(partName: String): InspectorItem {
        val factory = checkNotNull(factories[partName])
        return factory.invoke()
    }

    private fun refreshLayout() {
        refresh()
    }

    /**
     * Subscriptions here are mirrored one for one in doStageRemoved; a full refresh follows, since
     * changes made while off stage were missed.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        momentModel.onChange.add(modelListener)
        UnitSystems.changed.add(settingsListener)
        Strings.onChange.subscribe(refreshAction)
        refreshLayout()
    }

    override fun doStageRemoved() {
        momentModel.onChange.remove(modelListener)
        UnitSystems.changed.remove(settingsListener)
        Strings.onChange.unsubscribe(refreshAction)
        super.doStageRemoved()
    }

    private fun applyPosition(f: Float) {
        scrolledContainer.x = floor(f + 0f)
    }

    /**
     * Creates and caches an item the first time a key is asked for; later calls return the same
     * instance.
     */
    private fun getPart(name: String): InspectorItem {
        var item = partCache[name]
        if (item == null) {
            item = createPart(name)
            partCache[name] = item
        }
        return item
    }

    /**
     * Reloads data for the header parts and every attached item, then invalidates so onValidate
     * re-runs the layout.
     */
    private fun updateParts() {
        temperaturePart.updateData()
        windPart.updateData()
        for (entry in partCache.entries) {
            val item = entry.value
            if (!item.isAttached) continue
            item.updateData()
        }
        invalidate()
    }

    override fun setMultColor(color: Int) {
        multColor = color
    }
}
