/*
 * Shows the current location's title, an optional region line and geo and search icons in the
 * header, and opens location search when tapped. Location, remote-config and theme events reach
 * updateLocation, loadRegionFlag and updateColors. These store the title, summary and search hint
 * and invalidate; layoutEmpty then fits the text and places the icons. The two text fields are
 * created only in doStageAdded, so layout and text coloring need the button to have been on a
 * stage. startInitialSearch runs a pulse highlight on the skin until a real location or a tap ends
 * it.
 */
package app.header

import app.debug.MainFragment
import app.flags.AppBuildInfo
import app.scene.WeatherStage
import kotlin.math.max
import kotlin.math.min
import app.core.Clock
import app.core.Log2
import i18n.Strings
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import app.ui4.PulseHighlight
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.ui.SkinnedContainer
import app.text2.TextField
import app.text2.TextFieldFactory
import app.theme.App
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import app.telemetry.Analytics
import app.telemetry.CrashReporting

class HeaderLocationButton(
    private val header: HeaderBar
) : SkinnedContainer(null) {
    /**
     * Second text line; setSearchHint with a non-null hint clears it.
     */
    private var summaryLine: String? = null
    /**
     * When non-null, layout shows this hint in place of the title and hides the summary. A
     * non-null title clears it, so the "?" set in init shows only until the first title arrives.
     */
    private var searchHint: String? = null
    private var initialSearch = false
    private var regionVisible = false
    private var titleString: String? = null
    private val headerName = "HeaderLocationButton"
    /**
     * Text width budget from the last layoutEmpty; NaN until then, and wrapTextToField does
     * nothing while it is NaN.
     */
    private var maxTextWidth = Float.NaN
    private lateinit var titleTxt: TextField
    private lateinit var summaryTxt: TextField
    /**
     * Added to the UI manager dispatcher in init and removed in doDispose.
     */
    private val colorChangeListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateColors()
        }
    }
    /**
     * Re-reads the remote region flag whenever the location manager changes.
     */
    private val locationManagerListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            loadRegionFlag()
        }
    }
    /**
     * Kept in a field so doDispose can remove the same lambda instance that init added.
     */
    private val locationChangeListener = { _: Event ->
        updateLocation()
    }
    private val geoIcon: TextureBitmap
    private var searchIcon: TextureBitmap? = null
    /**
     * Ensures the text fields are built only once, even if the button is added to a stage again.
     */
    private var firstLayout = true

    val controller: App
        get() = header.getLandscapeContext()

    init {
        val uiManager = controller.stage.uiManager
        val densityScale = uiManager.getDensityScale()
        val atlas = WeatherStage.instance.uiAtlas
        name = "location-button"
        isInteractive = true
        setConsumesMotion(true)
        edgeHitEnabled = true
        setPaddingStart(8 * densityScale)
        geoIcon = TextureBitmap(atlas.getRegion("geo-location-arrow"))
        addChild(geoIcon)
        setSearchHint("?")
        // The search icon exists only when windowHeight equals 1, and layoutEmpty reserves space
        // for it only in that case.
        if (controller.windowHeight == 1) {
            val searchIcon = TextureBitmap(atlas.requireRegion("search"))
            addChild(searchIcon)
            this.searchIcon = searchIcon
        }
        uiManager.eventDispatcher.addListener(colorChangeListener)
        // The location manager listener is added through Clock.handler, and doDispose removes it
        // the same way.
        Clock.handler.post {
            YoModel.locationManager.onChange.addListener(locationManagerListener)
        }
        controller.clientItemState.location.onChange.add(locationChangeListener)
        // The first flag load is deferred and is skipped if the button was disposed before it
        // runs.
        Clock.handler.post {
            if (isDisposed) return@post
            loadRegionFlag()
        }
    }

    private fun setSummary(summary: String?) {
        if (summaryLine == summary) return
        summaryLine = summary
        invalidate()
    }

    /**
     * A null feature code gives false. "PPLX" and any code starting with "ADM", such as "ADM2",
     * give true; "PPL" gives false.
     */
    private fun isSpecialFeature(info: LocationInfo): Boolean {
        val featureCode = info.serverInfo.featureCode ?: return false
        return featureCode == "PPLX" || featureCode.indexOf("ADM") == 0
    }

    /**
     * Throws if the location has no info yet. A stub location shows the search prompt with no
     * summary. A real location also ends any initial search; exitInitialSearch calls back into
     * this method, which stops recursing because initialSearch is then false.
     */
    private fun updateLocation() {
        val location = controller.clientItemState.location
        val info = location.info ?: error("Required value was null.")
        // For a geo-location the region line is hidden unless enabled remotely or the place is a special district
        var hideSummary = false
        if (location.isGeoLocation) {
            hideSummary = !regionVisible
            if (info.serverInfo.isDistrict && isSpecialFeature(info)) {
                hideSummary = true
            }
        }
        var title = info.formatTitle()
        var subtitle = info.formatSubtitle()
        var summary: String? = null
        if (hideSummary) {
            subtitle = null
        }
        if (location.isStubLocation) {
            title = Strings.localize("Tap to search for a location")
        } else {
            if (initialSearch) {
                exitInitialSearch()
            }
            summary = subtitle
        }
        geoIcon.isVisible = location.isGeoLocation
        setTitle(title)
        setSummary(summary)
        updateColors()
        invalidate()
        header.invalidate()
    }

    /**
     * Does nothing while off stage. The geo icon is drawn at 70% of the theme alpha, so alpha 1
     * gives 0.7, while the search icon uses the full alpha.
     */
    private fun updateColors() {
        val stage = stage ?: return
        val uiManager = stage.uiManager
        applyTextColors()
        val color = uiManager.getIntProperty("color")
        val alpha = uiManager.getFloatProperty("alpha")
        geoIcon.color = color
        geoIcon.alpha = 0.7f * alpha
        val searchIcon = searchIcon
        if (searchIcon != null) {
            searchIcon.color = color
            searchIcon.alpha = alpha
        }
    }

    private fun applyTextColors() {
        val uiManager = requireStage().uiManager
        val color = uiManager.getIntProperty("color")
        val alpha = uiManager.getFloatProperty("alpha")
        titleTxt.setMultColor(color)
        titleTxt.alpha = alpha
        summaryTxt.setMultColor(color)
        summaryTxt.alpha = alpha
    }

    /**
     * Clears the field's max width so the text is measured on one line. While it is wider than
     * maxWidth, the method drops one character and appends "...". For example, "Springfield"
     * becomes "Springfiel...", then "Springfie...", until it fits. The loop stops after 200 trims
     * or once the text is empty, which leaves "...".
     */
    private fun wrapTextToField(field: TextField, text: String?, maxWidth: Float) {
        val text = text ?: ""
        if (maxWidth.isNaN()) {
            CrashReporting.instance.report(IllegalStateException("HeaderLocationButton.wrapTextToField(), maxWidth is not NaN."))
            return
        }
        field.setMaxWidth(Float.NaN)
        field.text = text
        if (field.width > maxWidth) {
            val limit = 200
            var count = 0
            var text = text
            while (count < limit && text.isNotEmpty()) {
                text = text.substring(0, text.length - 1)
                field.text = text + "..."
                if (field.width <= maxWidth) {
                    break
                }
                count++
            }
            // count reaches the limit only when all 200 trims failed to fit, because a fitting
            // text breaks before the increment.
            if (count == limit) {
                CrashReporting.instance.report(IllegalStateException("HeaderLocationButton.wrapTextToField(), too many iterations."))
            }
        }
    }

    override fun getStyleName(): String {
        return headerName
    }

    /**
     * The left side is read before also assigns, so the old title is compared with the new one and
     * the new one is stored either way.
     */
    fun setTitle(value: String?) {
        if (titleString == value.also { titleString = it }) return
        if (value != null) {
            searchHint = null
        }
        invalidate()
    }

    /**
     * Uses the same compare-then-store order as setTitle; a non-null hint drops the summary line.
     */
    fun setSearchHint(text: String?) {
        if (searchHint == text.also { searchHint = it }) return
        if (text != null) {
            summaryLine = null
        }
        invalidate()
    }

    /**
     * Skips layout at zero width. Example budget with density 2, width 300 and padding 16: if
     * getMaxWidth allows 284, a 40-wide search icon leaves 284 - (40 + 48) = 196. A 24-wide geo
     * icon then leaves 196 - (24 + 16) = 156.
     */
    override fun layoutEmpty() {
        if (width == 0f) return
        val rtl = Strings.isRtl
        val uiManager = this.requireStage().uiManager
        val densityScale = uiManager.getDensityScale()
        val gap = 8 * densityScale
        var maxWidth: Float = min(this.getMaxWidth(), width - paddingLeft)
        val iconMargin = 12 * densityScale
        searchIcon?.let { icon ->
            maxWidth -= icon.width + 2 * iconMargin
        }
        if (geoIcon.isVisible) {
            maxWidth -= geoIcon.width + gap
        }
        this.maxTextWidth = maxWidth
        // A budget below 10 is reported with the sizes that produced it, but layout continues.
        if (maxWidth < 10) {
            val searchIcon  = searchIcon
            val width = width
            val searchIconWidth = searchIcon?.width ?: "null"
            val geoIconWidth = geoIcon.width
            val report = "HeaderLocationButton.maxWidth is small, maxWidth=$maxWidth, getIconWidth()=$width, gap=$gap, searchIcon=$searchIconWidth, geoLocationIcon=$geoIconWidth"
            CrashReporting.instance.report(IllegalStateException(report))
        }
        titleTxt.setMaxLines(2)
        val hint = searchHint
        if (hint != null) {
            titleTxt.setMaxWidth(maxWidth)
            titleTxt.text = hint
            summaryTxt.isVisible = false
        } else {
            val showSummary = summaryLine != null
            summaryTxt.isVisible = showSummary
            // Only the two-line case trims each line to one line with an ellipsis; otherwise the
            // title may wrap to the two lines allowed above.
            if (showSummary) {
                wrapTextToField(titleTxt, titleString, maxTextWidth)
                wrapTextToField(summaryTxt, summaryLine, maxTextWidth)
            } else {
                titleTxt.setMaxWidth(maxWidth)
                titleTxt.text = titleString ?: ""
            }
        }
        var textWidth = titleTxt.width
        if (summaryTxt.isVisible) {
            textWidth = max(textWidth, summaryTxt.width)
        }
        // contentWidth is the whole icon and text block, used for centering and for placing the
        // search icon.
        var contentWidth = if (geoIcon.isVisible) {
            geoIcon.width + gap + textWidth
        } else {
            textWidth
        }
        searchIcon?.let { icon ->
            contentWidth += icon.width + 2 * iconMargin
        }
        // Left-to-right text starts at paddingLeft. Right-to-left starts at -paddingLeft and moves
        // left by each element's width. The centered flag replaces the start with the left edge of
        // the centered block.
        var textX = paddingLeft
        if (rtl) {
            textX = -paddingLeft
        }
        if (AppBuildInfo.flags.isTitleCentered) {
            textX = width / 2 - contentWidth / 2
        }
        val centerY = height / 2
        if (geoIcon.isVisible) {
            if (rtl) {
                textX -= geoIcon.width
            }
            geoIcon.x = textX
            if (rtl) {
                textX -= gap
            } else {
                textX += geoIcon.width + gap
            }
        }
        if (rtl) {
            textX -= titleTxt.width
        }
        if (AppBuildInfo.flags.isTitleCentered) {
            titleTxt.x = textX + textWidth / 2 - titleTxt.width / 2
        } else {
            titleTxt.x = textX
        }
        // With a summary, the title sits one gap below the top and the summary follows 4 density
        // units under it. A lone title is centered vertically.
        if (summaryTxt.isVisible) {
            titleTxt.y = gap
            summaryTxt.y = (gap + titleTxt.height + 4 * densityScale)
            if (AppBuildInfo.flags.isTitleCentered) {
                summaryTxt.x = textX + textWidth / 2 - summaryTxt.width / 2
            } else {
                summaryTxt.x = textX
            }
            if (geoIcon.isVisible) {
                geoIcon.y = titleTxt.y + titleTxt.height / 2 - geoIcon.height / 2
            }
        } else {
            titleTxt.y = centerY - titleTxt.height / 2
        }
        // The geo icon is centered on one line's font height, so a two-line title keeps the icon
        // beside its first line.
        val lineHeight = titleTxt.fontMetrics.height
        geoIcon.y = titleTxt.y + lineHeight / 2 - geoIcon.height / 2
        // The search icon sits one margin inside the right edge, or beside the centered block. In
        // right-to-left layout it moves to one margin inside -width.
        searchIcon?.let { icon ->
            val startX = if (AppBuildInfo.flags.isTitleCentered) {
                width / 2 + contentWidth / 2
            } else {
                width
            }
            var iconX = startX - icon.width - iconMargin
            if (rtl) {
                iconX = -width + iconMargin
            }
            icon.x = iconX
            icon.y = centerY - icon.height / 2
        }
    }

    /**
     * Undoes each registration made in init; the location manager removal is posted the same way
     * the addition was.
     */
    override fun doDispose() {
        controller.stage.uiManager.eventDispatcher.removeListener(colorChangeListener)
        Clock.handler.post {
            YoModel.locationManager.onChange.removeListener(locationManagerListener)
        }
        controller.clientItemState.location.onChange.remove(locationChangeListener)
        super.doDispose()
    }

    /**
     * Ignores motion while not interactive: down presses, move tracks whether the pointer is still
     * over the button, and up may start the search.
     */
    override fun doMotion(e: PixiEvent) {
        if (!isInteractive) return
        if (e.isDown) {
            onPressDown()
        } else if (e.isMove) {
            onHoverChanged()
        } else if (e.isUp) {
            onPressUp(e)
        }
    }

    /**
     * Builds the text fields on the first stage add. Alignment 1 is applied to both when the title
     * is centered, and the summary starts hidden.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        val stage = requireStage()
        if (firstLayout) {
            firstLayout = false
            val styles = stage.uiManager.requireRoot()
            titleTxt = TextFieldFactory.createTextField(styles.mediumFontStyle)
            val centered = AppBuildInfo.flags.isTitleCentered
            if (centered) {
                titleTxt.alignment = 1
            }
            addChild(titleTxt)
            summaryTxt = TextFieldFactory.createTextField(styles.smallFontStyle)
            if (AppBuildInfo.flags.isTitleCentered) {
                summaryTxt.alignment = 1
            }
            addChild(summaryTxt)
            summaryTxt.isVisible = false
        }
    }

    /**
     * Needs defaultSkin to be a PulseHighlight, or the cast throws.
     */
    fun startInitialSearch() {
        Analytics.instance.logEvent("enter_initial_search", null)
        initialSearch = true
        val highlight = defaultSkin as PulseHighlight
        highlight.startHighlight()
        updateLocation()
    }

    private fun exitInitialSearch() {
        Analytics.instance.logEvent("exit_initial_search", null)
        if (!initialSearch) {
            Log2.log("Not in highlight state")
            return
        }
        initialSearch = false
        val highlight = defaultSkin as PulseHighlight
        highlight.stopHighlight()
        updateLocation()
    }

    /**
     * Ends the highlight at once, but opens the search on a later Clock.handler turn, skipped if
     * the button has been disposed by then.
     */
    private fun scheduleSearchStart() {
        if (initialSearch) {
            exitInitialSearch()
        }
        Clock.handler.post {
            if (isDisposed) return@post
            val fragment = controller.winHandler.win.fragment as MainFragment
            // While no home is fixed (the header asks to search), the search is the initial home
            // search, whose pick becomes the home.
            if (YoModel.locationManager.getFixedHomeId() == null) fragment.openLocationSearch(true) else fragment.openLocationSearchDefault()
        }
    }

    /**
     * Reads the flag immediately, then applies it and refreshes the text on threadController,
     * again checking disposal first.
     */
    private fun loadRegionFlag() {
        if (isDisposed) return
        val visible = YoModel.remoteConfig.getBoolean("show_region_in_header")
        threadController.post {
            if (isDisposed) return@post
            regionVisible = visible
            updateLocation()
        }
    }

    private fun onPressDown() {
        isPressed = true
    }

    private fun onHoverChanged() {
        isPressed = isHit
    }

    /**
     * Starts the search only when the release is still over the button and its action code is not
     * 3.
     */
    private fun onPressUp(e: PixiEvent) {
        isPressed = false
        if (!isHit) return
        if (e.action == 3) return
        scheduleSearchStart()
    }

    companion object {
    }
}
