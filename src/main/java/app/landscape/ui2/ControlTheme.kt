/*
 * Builds the app's visual theme on top of StyleRegistry. At construction it loads texture regions
 * from the stage's UI atlas and wraps the rounded ones in NineSlice or ThreePartSlice descriptions
 * sized by the density scale. It also derives six font styles from the device-class flags and
 * registers one ControlHandler per style name. Each handler's apply casts the control to its
 * concrete type and assigns skins, paddings, minimum sizes and fonts. The handlers get most skins
 * from shared factory methods, which wrap a box, bitmap or circle in a PulseHighlight whose normal
 * and pressed states use named alpha and colour keys or fixed overrides.
 */
package app.landscape.ui2

import app.copyright.CopyrightBar
import app.crumb.CrumbBar
import app.core.DebugFlags
import app.flags.Flags
import app.forecast.DayTile
import app.forecast.DayTileSeparator
import app.forecast.FrontBackTile
import app.forecast.ForecastPanel
import app.header.HeaderBar
import app.inspector.PhoneInspector
import i18n.Strings
import app.slice.NineSlice
import app.slice.ThreePartSlice
import app.tablet.LocationButton
import app.tablet.TopBar
import app.text2.FontFamilies
import app.text2.FontStyle
import app.text2.TextFieldFactory
import app.timebar.TimeBar
import app.ui3.NineSliceBox
import app.ui3.StretchableBox
import app.ui4.BaseControl
import app.ui4.ControlValidator
import app.ui4.PerformanceMonitor
import app.ui4.PulseHighlight
import app.ui4.StyleRegistry
import app.ui4.UiButton
import app.weather.detail.ClassicInspector
import rs.lib.mp.pixi.CircleShape
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.TextureRegion
import rs.lib.mp.pixi.UiAtlas
import rs.lib.mp.ui.SkinnedContainer
import rs.lib.mp.ui.Tooltip
import scene.InspectorFolder
import weather.panel.WeatherStatePanel
import app.scene.WeatherStage
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Takes the ControlValidator that supplies the density scale, the stage and named int properties.
 * The class is open, and the slices, font sizes and skin factories are protected so a subclass can
 * build its own handlers from them.
 */
open class ControlTheme(val uiManager: ControlValidator) : StyleRegistry() {

    /**
     * Read from uiManager on every access, so each size getter below uses the scale current when
     * it is read. The font styles, however, capture their sizes only once, in init.
     */
    protected val scale: Float get() = uiManager.mustDensityScale
    /**
     * The stage is cast with as, so a stage that is not a WeatherStage throws ClassCastException
     * here. init goes through this getter once for each region it loads.
     */
    val atlas: UiAtlas get() = (uiManager.mustStage as WeatherStage).root
    /**
     * Each font pixel size is a getter that recomputes from Flags and scale. At scale 1.5, a
     * tablet or large tablet gets 21*1.5=31.5, which rounds to 32; any other device gets
     * 18*1.5=27.
     */
    private val mediumSize get() = if (Flags.isTablet || Flags.isLargeTablet) (21f * scale).roundToInt() else (18f * scale).roundToInt()
    /**
     * Phones get 15*scale and everything else 17*scale. At scale 1.5 a phone gets 22.5, which
     * roundToInt rounds up to 23.
     */
    private val smallSize get() = if (Flags.isPhone) (15f * scale).roundToInt() else (17f * scale).roundToInt()
    protected val smallTimeSize get() = if (Flags.isPhone) (12f * scale).roundToInt() else (18f * scale).roundToInt()
    /**
     * The flags are checked in order: large tablet first (26), then any non-phone (24), then phone
     * (16). At scale 2 that gives 52, 48 or 32.
     */
    private val ampmSize get() = if (Flags.isLargeTablet) (26f * scale).roundToInt() else if (!Flags.isPhone) (24f * scale).roundToInt() else (16f * scale).roundToInt()
    /**
     * A large tablet gets a smaller size (35) than other non-phone devices (42), and a phone gets
     * 29. At scale 2 that gives 70, 84 and 58.
     */
    protected val largeSize get() = if (Flags.isLargeTablet) (35f * scale).roundToInt() else if (!Flags.isPhone) (42f * scale).roundToInt() else (29f * scale).roundToInt()
    protected val hugeSize get() = if (Flags.isPhone) (43f * scale).roundToInt() else (50f * scale).roundToInt()
    /**
     * The slices and regions below are assigned once in init and shared by every skin the handlers
     * build. Each handler wraps them in new boxes and bitmaps rather than reusing display objects.
     */
    protected val roundRectBackground: NineSlice
    protected val roundRectInvertedBackground: NineSlice
    protected val liveButtonUp: ThreePartSlice
    protected val cursor: TextureRegion
    protected val cursorShadow: TextureRegion
    private val cursorDot: TextureRegion
    protected val cursorGlow: TextureRegion

    protected val timeStripeRound: ThreePartSlice
    /**
     * Plain rectangle region used by the dark rectangle skin, the transparent dark skin and the
     * default tile skin. It is declared var, but only init assigns it here.
     */
    private var rectTexture: TextureRegion
    protected val roundTab: NineSlice
    protected val roundTabInverted: NineSlice


    /**
     * Every region is loaded by name up front, so the handlers only wrap regions that are already
     * in hand.
     */
    init {
        val roundRect = atlas.requireRegion("round-rect")
        // This rectangle keeps fractional values, while the inverted and tab slices floor theirs.
        // At scale 1.25, 14*1.25=17.5 stays 17.5 here but becomes 17 in the floored slices.
        roundRectBackground = NineSlice(roundRect, Rectangle(16f * scale, 16f * scale, 14f * scale, 14f * scale))
        val roundRectInvertedBitmap = atlas.requireRegion("round-rect-inverted")
        roundRectInvertedBackground = NineSlice(roundRectInvertedBitmap, Rectangle(floor(16f * scale), floor(16f * scale), floor(14f * scale), floor(14f * scale)))
        rectTexture = atlas.requireRegion("rect")
        val roundTabBitmap = atlas.requireRegion("round-tab")
        // The tab slices use 24 for the first two values and 6 for the last two. At scale 2 that
        // gives Rectangle(48, 48, 12, 12).
        roundTab = NineSlice(roundTabBitmap, Rectangle(floor(24f * scale), floor(24f * scale), floor(6f * scale), floor(6f * scale)))
        val roundTabInvertedBitmap = atlas.requireRegion("round-tab-inverted")
        roundTabInverted = NineSlice(roundTabInvertedBitmap, Rectangle(floor(24f * scale), floor(24f * scale), floor(6f * scale), floor(6f * scale)))
        // Phones use narrower live-button widths. The second width passed is a difference:
        // 40-23=17 off phones and 28-19=9 on phones, each multiplied by scale. At scale 2 a tablet
        // slice therefore gets 46 and 34.
        var middleWidth = 23f
        var innerWidth = 40f
        if (Flags.isPhone) {
            middleWidth = 19f
            innerWidth = 28f
        }
        liveButtonUp = ThreePartSlice(atlas.requireRegion("live-button-up"), middleWidth * scale, (innerWidth - middleWidth) * scale, "horizontal")
        val timeStripeBitmap = atlas.requireRegion("time-stripe-round")
        // The time stripe passes 14 and 5, scaled, with no orientation argument, unlike the live
        // button, which passes "horizontal".
        timeStripeRound = ThreePartSlice(timeStripeBitmap, 14 * scale, 5 * scale)
        cursor = atlas.requireRegion("cursor")
        cursorShadow = atlas.requireRegion("cursor-shadow")
        cursorDot = atlas.requireRegion("cursor-dot")
        cursorGlow = atlas.requireRegion("cursor-glow")

        // The text font serves the small, medium, ampm and smallTime styles, and the display font
        // serves large and huge. Sizes are read here once, so a later scale change leaves these
        // styles unchanged.
        smallFontStyle = FontStyle(FontFamilies.textFont, smallSize).apply { name = "small" }
        mediumFontStyle = FontStyle(FontFamilies.textFont, mediumSize).apply { name = "medium" }
        largeFontStyle = FontStyle(FontFamilies.displayFont, largeSize).apply { name = "large" }
        ampmFontStyle = FontStyle(FontFamilies.textFont, ampmSize).apply { name = "ampm" }
        smallTimeFontStyle = FontStyle(FontFamilies.textFont, smallTimeSize).apply { name = "smallTime" }
        hugeFontStyle = FontStyle(FontFamilies.displayFont, hugeSize).apply { name = "huge" }

        // Handlers are registered only after every field above is set, because their apply methods
        // read those fields. A second argument pairs the handler with an extra name under the
        // first. For example, the transparent, game, action, live, tv, close and message-label
        // handlers all sit under "RsButton".
        registerHandler(RsButtonSkin(), "RsButton")
        registerHandler(TransparentButtonSkin(), "RsButton", "RsButtonTransparent")
        registerHandler(NanoMonitorSkin(), "NanoMonitor")
        registerHandler(HeaderLocationButtonSkin(), "HeaderLocationButton")
        registerHandler(LocationButtonSkin(), "LocationButton")
        registerHandler(TopBarSkin(), "TopBar")
        registerHandler(HeaderSkin(), "Header")
        registerHandler(RefreshSwitchSkin(), "RefreshSwitch")
        registerHandler(TransparentRoundButtonSkin(), "transparent-round-button")
        registerHandler(RoundButtonSkin(), "round-button")
        // A second RoundButtonSkin instance gives "warningButton" the same styling as
        // "round-button". LandscapePanelSkin is used the same way for both landscape panel names.
        registerHandler(RoundButtonSkin(), "warningButton")
        registerHandler(GameButtonSkin(), "RsButton", "game-button")
        registerHandler(ActionButtonSkin(), "RsButton", "action-button")
        registerHandler(LiveButtonSkin(), "RsButton", "yo-live-button")
        registerHandler(TvButtonSkin(), "RsButton", "tv-button")
        registerHandler(CloseButtonSkin(), "RsButton", "close-button")
        registerHandler(MessageLabelSkin(), "RsButton", "message-label")
        registerHandler(TooltipSkin(), "RsTooltip")
        registerHandler(SkinnedContainerSkin(), "RsSkinnedContainer")
        registerHandler(TimeIndicatorSkin(), "TimeIndicator")
        registerHandler(InspectorFolderSkin(), "InspectorFolder")
        registerHandler(PhoneInspectorSkin(), "PhoneInspector")
        // The background variants repeat the inspector font setup and add a background skin. A
        // control matched under the extra "background" name therefore gets the fonts as well as
        // the backdrop.
        registerHandler(PhoneInspectorBackgroundSkin(), "PhoneInspector", "background")
        registerHandler(ClassicInspectorSkin(), "ClassicInspector")
        registerHandler(ClassicInspectorBackgroundSkin(), "ClassicInspector", "background")
        registerHandler(CrumbBarSkin(), "CrumbBar")
        registerHandler(CopyrightBarSkin(), "CopyrightBar")
        registerHandler(LandscapeActionsContainerSkin(), "LandscapeActionsContainer")
        registerHandler(TimeBarSkin(), "TimeBar")
        registerHandler(ForecastPanelSkin(), "ForecastPanel")
        registerHandler(DayTileSkin(), "DayTile")
        registerHandler(DayTileSeparatorSkin(), "DayTileSeparator")
        registerHandler(WeatherStatePanelSkin(), "WeatherStatePanel")
        registerHandler(LandscapePanelSkin(), "AppLandscapePanel")
        registerHandler(LandscapePanelSkin(), "WallpaperLandscapePanel")
    }

    /**
     * Does nothing; every handler is registered in init instead.
     */
    override fun createStyles() {
    }

    /**
     * Builds three layers for a day tile: a panel skin from createTileSkin, and an overlay pairing
     * a front tab with an inverted back tab. Unless DebugFlags.skipFocusSkin is set, it adds a
     * focused overlay of the same shape.
     */
    private inner class DayTileSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            val tile = control as DayTile

            tile.setPanelSkin(createTileSkin(tile))

            // The front uses the same background keys for both normal and pressed states, so
            // pressing changes neither its colour key nor its alpha key.
            val front = PulseHighlight(NineSliceBox(roundTab) as DisplayObject).apply {
                name = "front"
                normalAlphaKey = "backgroundAlpha"
                normalColorKey = "backgroundColor"
                pressedAlphaKey = "backgroundAlpha"
                pressedColorKey = "backgroundColor"
            }

            val backBox = NineSliceBox(roundTabInverted)
            // On large tablets, a highlighted tile detaches its top-left corner and a focused tile
            // its top-right. The else-if makes highlight win when both are true. The focused back
            // box below repeats this choice, so the two back boxes match.
            if (Flags.isLargeTablet) {
                if (tile.isHighlighted()) {
                    backBox.setCornerAttached(NineSliceBox.NineSliceCompanion.Corner.TOP_LEFT, false)
                } else if (tile.isFocused2()) {
                    backBox.setCornerAttached(NineSliceBox.NineSliceCompanion.Corner.TOP_RIGHT, false)
                }
            }
            // The back tab reads the dark background keys for both states, the reverse of the
            // front tab.
            val back = PulseHighlight(backBox as DisplayObject).apply {
                name = "back"
                normalAlphaKey = "darkBackgroundAlpha"
                normalColorKey = "darkBackgroundColor"
                pressedAlphaKey = "darkBackgroundAlpha"
                pressedColorKey = "darkBackgroundColor"
            }

            val skin = FrontBackTile(front, back)
            skin.name = "skin"
            tile.overlay = skin

            if (!DebugFlags.skipFocusSkin) {
                // The focused front uses a fixed alpha of 1 with the focusColor key. The focused
                // back keeps the dark keys and sets no pressed values.
                val f = PulseHighlight(NineSliceBox(roundTab) as DisplayObject).apply {
                    name = "frontFocusedSkin"
                    normalAlphaOverride = 1f
                    normalColorKey = "focusColor"
                    pressedAlphaOverride = 1f
                }

                val backFocusedBox = NineSliceBox(roundTabInverted)
                if (Flags.isLargeTablet) {
                    if (tile.isHighlighted()) {
                        backFocusedBox.setCornerAttached(NineSliceBox.NineSliceCompanion.Corner.TOP_LEFT, false)
                    } else if (tile.isFocused2()) {
                        backFocusedBox.setCornerAttached(NineSliceBox.NineSliceCompanion.Corner.TOP_RIGHT, false)
                    }
                }
                val bs = PulseHighlight(backFocusedBox as DisplayObject).apply {
                    name = "backFocusedSkin"
                    normalAlphaKey = "darkBackgroundAlpha"
                    normalColorKey = "darkBackgroundColor"
                }

                val skin = FrontBackTile(f, bs)
                skin.name = "skin"
                tile.focusedSkin = skin
                // The tile colour is set only in this branch. With skipFocusSkin on, tile.color
                // keeps whatever value it already had.
                tile.color = 0xFFFFFF
            }

            // The tile gets both the small and the medium style. Which text uses which is up to
            // DayTile.
            tile.smallFontStyle = smallFontStyle
            tile.mediumFontStyle = mediumFontStyle
        }
    }

    private inner class DayTileSeparatorSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            val separator = control as DayTileSeparator
            // The separator is a plain dark rectangle built from rectTexture, the same skin as the
            // top bar and the header.
            separator.backgroundSkin = createDarkRectSkin()
        }
    }

    private inner class ForecastPanelSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            val panel = control as ForecastPanel
            // Uses a fixed colour and a fixed alpha of 0.55 rather than named keys for the panel
            // background.
            panel.setBackgroundColor(0x7d7d7d)
            panel.setBackgroundAlpha(0.55f)
        }
    }


    /**
     * Open so a subclass can change the base button. It applies the shared button layout, then
     * sets the rounded shape skin that darkens on press.
     */
    protected open inner class RsButtonSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            val button = control as UiButton
            styleCommonControl(button)
            button.upSkin = createShapeSkin()
        }
    }

    /**
     * The up skin is the rectangle texture with its normal alpha overridden to 0, and the disabled
     * state shows the default rounded focus skin.
     */
    private inner class TransparentButtonSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            val button = control as UiButton
            styleCommonControl(button)
            button.upSkin = createTransparentDarkSkin()
            button.disabledSkin = createFocusedSkin()
        }
    }

    private inner class NanoMonitorSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            // Casting to PerformanceMonitor and storing the result as UiButton only compiles if
            // PerformanceMonitor is a UiButton subtype. The only difference from RsButtonSkin is
            // the small font.
            val button: UiButton = control as PerformanceMonitor
            styleCommonControl(button)
            button.upSkin = createShapeSkin()
            button.fontStyle = smallFontStyle
        }
    }

    private inner class HeaderLocationButtonSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            val button = control as SkinnedContainer
            // A SkinnedContainer, not a UiButton, so it gets defaultSkin and none of the button
            // padding or size rules.
            button.defaultSkin = createTransparentDarkSkin()
        }
    }

    private inner class LocationButtonSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            // The button reads its own alpha and colour keys. The body's normal state uses the
            // plain background keys, and its pressed state switches to the dark ones.
            val button = control as LocationButton
            button.alphaKey = "alpha"
            button.colorKey = "color"
            val skin = PulseHighlight(NineSliceBox(roundRectBackground).apply {
                name = "locationButtonBody"
            } as DisplayObject)
            skin.name = "skin"
            skin.normalAlphaKey = "backgroundAlpha"
            skin.normalColorKey = "backgroundColor"
            skin.pressedAlphaKey = "darkBackgroundAlpha"
            skin.pressedColorKey = "darkBackgroundColor"
            button.upSkin = skin
            // The focused skin is the default rounded focus skin from createFocusedSkin.
            button.focusedSkin = createFocusedSkin()
        }
    }

    private inner class TopBarSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            val topBar = control as TopBar
            topBar.backgroundSkin = createDarkRectSkin()
        }
    }

    private inner class HeaderSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            val header = control as HeaderBar
            // The multiplication by scale leaves the side padding at 0 on every device. The medium
            // font is handed to setSkinProvider.
            header.setSidePadding(0 * scale)
            header.setBackgroundSkin(createDarkRectSkin())
            header.setSkinProvider(mediumFontStyle)
        }
    }

    private inner class RefreshSwitchSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            val button = control as RefreshSwitch
            // Looks up the atlas through WeatherStage.getStage() rather than through uiManager's
            // stage.
            val atlas = WeatherStage.getStage().root
            button.circle = TextureBitmap(atlas.requireRegion("ic_circle_container_24dp"))
            button.icon = TextureBitmap(atlas.requireRegion("ic_refresh_white_24dp"))
        }
    }

    /**
     * Same as RoundButtonSkin, except that the circle's normal alpha is overridden to 0.
     */
    protected open inner class TransparentRoundButtonSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            val button = control as UiButton
            button.styleSelected()
            button.upSkin = createPlainSkin().apply { normalAlphaOverride = 0f }
        }
    }

    protected open inner class RoundButtonSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            val button = control as UiButton
            // styleSelected supplies the layout, the disabled circle, the selected overlay and the
            // font. This handler only adds the up skin.
            button.styleSelected()
            button.upSkin = createPlainSkin()
        }
    }

    private inner class GameButtonSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            val button = control as UiButton
            // The common styling runs first, so the content height and paddings set next override
            // it.
            styleCommonControl(button)
            button.contentHeight = 60 * scale
            button.topPadding = 8 * scale
            button.bottomPadding = 8 * scale
            button.leftPadding = 16 * scale
            button.rightPadding = 16 * scale
            // Clearing the button's keys leaves the label at a 0xffffff multiply colour with alpha
            // 1. The body gets fixed overrides: alpha 0.8 normally and 0.6 when pressed, with the
            // same colour in both states.
            button.alphaKey = null
            button.colorKey = null
            val tf = TextFieldFactory.createTextField(mediumFontStyle)
            tf.setMultColor(0xffffff)
            tf.alpha = 1f
            button.labelComponent = tf
            button.upSkin = PulseHighlight(NineSliceBox(roundRectBackground) as DisplayObject).apply {
                name = "skin"
                normalAlphaOverride = 0.8f
                normalColorOverride = 0x113f6f
                pressedColorOverride = 0x113f6f
                pressedAlphaOverride = 0.6f
            }
        }
    }

    private inner class ActionButtonSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            val button = control as UiButton
            styleCommonControl(button)
            // With the keys cleared, the body uses fixed values: alpha 1 normally and 0.8 when
            // pressed, with a fixed normal colour.
            button.alphaKey = null
            button.colorKey = null
            button.upSkin = PulseHighlight(NineSliceBox(roundRectBackground) as DisplayObject).apply {
                name = "skin"
                normalAlphaOverride = 1f
                normalColorOverride = 0x065190
                pressedAlphaOverride = 0.8f
            }
        }
    }

    /**
     * Does not call styleCommonControl, so every padding, size and font for the live button is set
     * here.
     */
    private inner class LiveButtonSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            val button = control as UiButton
            val atlas = WeatherStage.getStage().root
            val body = StretchableBox(liveButtonUp).apply {
                name = "liveButtonBody"
            }
            // When Strings.mirrored is true, both bodies get scaleX -1 and the icon is flagged as
            // mirrored, so body and icon flip together.
            if (Strings.mirrored) {
                body.scaleX = -1f
            }
            val skin = PulseHighlight(body as DisplayObject)
            skin.name = "skin"
            skin.normalAlphaKey = "backgroundAlpha"
            skin.normalColorKey = "backgroundColor"
            skin.pressedAlphaKey = "darkBackgroundAlpha"
            skin.pressedColorKey = "darkBackgroundColor"
            button.alphaKey = "alpha"
            button.colorKey = "color"
            skin.name = "liveButton upSkin"
            button.upSkin = skin
            val focusBody = StretchableBox(liveButtonUp)
            if (Strings.mirrored) {
                focusBody.scaleX = -1f
            }
            focusBody.name = "liveButtonBody"

            val focus = PulseHighlight(focusBody as DisplayObject).apply {
                name = "skin"
                normalAlphaOverride = 1f
                normalColorKey = "focusColor"
                pressedAlphaOverride = 1f
            }

            // The focus-coloured body goes into disabledSkin, as TvButtonSkin and
            // TransparentButtonSkin do with createFocusedSkin.
            button.disabledSkin = focus
            button.setFocusOnStage(true)

            // Several values are truncated with toInt before use. At scale 1.5, 6*1.5=9 stays 9,
            // 10*1.5=15 stays 15, and 35*1.5=52.5 becomes 52.
            button.iconGap = (6 * scale).toInt().toFloat()
            var labelFontStyle: FontStyle
            // Phones get no vertical padding, 8 start, 12 end and the small font. Other devices
            // get 10 top and bottom, 20 start and end, and the medium font.
            if (Flags.isPhone) {
                button.topPadding = 0 * scale
                button.bottomPadding = 0 * scale
                button.endPadding = 12 * scale
                button.startPadding = 8 * scale
                labelFontStyle = smallFontStyle
            } else {
                button.topPadding = (10 * scale).toInt().toFloat()
                button.bottomPadding = (10 * scale).toInt().toFloat()
                button.endPadding = 20 * scale
                button.startPadding = 20 * scale
                labelFontStyle = mediumFontStyle
            }

            button.labelComponent = TextFieldFactory.createTextField(labelFontStyle)
            button.setMinWidth((70 * scale).toInt().toFloat())
            button.setMinHeight((35 * scale).toInt().toFloat())
            button.contentWidth = 30 * scale
            button.contentHeight = 75 * scale

            // Unlike most lookups in this class, the icon region is fetched with getRegion instead
            // of requireRegion.
            button.icon = TextureBitmap(atlas.getRegion("live-rewind"))
            button.iconMirrored = Strings.mirrored
            button.lightColor = 0xffffff
            button.iconAlign = 0
        }
    }

    /**
     * Runs after styleCommonControl, so the 4*scale paddings and the 53*scale minimum size replace
     * the 8-pixel sides and the 36 or 54 minimum set there.
     */
    private inner class TvButtonSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            val button = control as UiButton
            styleCommonControl(button)
            button.topPadding = 4 * scale
            button.bottomPadding = 4 * scale
            button.leftPadding = 4 * scale
            button.rightPadding = 4 * scale
            button.setMinWidth(53 * scale)
            button.setMinHeight(53 * scale)
            button.fontStyle = mediumFontStyle
            button.upSkin = createBackgroundSkin()
            button.disabledSkin = createFocusedSkin()
            button.setFocusOnStage(true)
        }
    }

    /**
     * Skips the common button styling. The circle image gets background keys for its normal state
     * only, and the close icon is a separate image from the same atlas.
     */
    private inner class CloseButtonSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            val button = control as UiButton
            val instance = WeatherStage.getStage()
            val atlas = instance.root
            val bitmap = atlas.requireImage("small-circle")
            val skin = PulseHighlight(bitmap as DisplayObject).apply {
                normalAlphaKey = "backgroundAlpha"
                normalColorKey = "backgroundColor"
            }

            button.upSkin = skin
            button.alphaKey = "alpha"
            button.colorKey = "color"
            button.icon = atlas.requireImage("small-close-icon")
        }
    }

    private inner class MessageLabelSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            val button = control as UiButton
            styleCommonControl(button)
            button.fontStyle = smallFontStyle
            // After the common styling, a uniform padding of 8*scale is set, and the label uses
            // fixed overrides instead of keys. isInteractive is set to false last.
            button.padding = 8 * scale
            button.alphaKey = null
            button.colorKey = null
            button.upSkin = PulseHighlight(NineSliceBox(roundRectBackground) as DisplayObject).apply {
                name = "skin"
                normalAlphaOverride = 0.8f
                normalColorOverride = 0x3d4a57
                pressedAlphaOverride = 1f
            }
            button.isInteractive = false
        }
    }

    private inner class TooltipSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            val tooltip = control as Tooltip
            val atlas = WeatherStage.getStage().root
            // The pivot is half the pointer's width, so the pointer is placed by its horizontal
            // centre.
            val pointer = TextureBitmap(atlas.getRegion("tooltip-pointer"))
            pointer.pivotX = pointer.width / 2f
            // The class name is fully qualified because the inner handler in this file is also
            // called TooltipSkin.
            tooltip.setTooltipSkin(rs.lib.mp.ui.TooltipSkin(pointer, NineSliceBox(roundRectBackground)))
            // The tooltip colour is read from uiManager's highlightColor int property each time
            // the handler runs.
            val col = uiManager.getIntProperty("highlightColor")
            tooltip.fontStyle = smallFontStyle
            tooltip.setTooltipColor(col)
        }
    }

    private inner class SkinnedContainerSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            val container = control as SkinnedContainer
            container.defaultSkin = createBackgroundSkin()
        }
    }

    private inner class TimeIndicatorSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            val indicator = control as TimeIndicator
            // The alternative expand mark is cleared. Only non-phone devices get the 4*scale
            // horizontal padding; phones keep the indicator's defaults.
            indicator.backgroundSkin = createBackgroundSkin()
            indicator.setAltExpandMark(null)
            if (!Flags.isPhone) {
                indicator.paddingLeft = 4 * scale
                indicator.paddingRight = 4 * scale
            }
        }
    }

    private inner class InspectorFolderSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            val container = control as InspectorFolder
            // The folder gets the rounded background with normal and pressed keys, built inline
            // with the same settings as createBackgroundSkin plus a name.
            val skin = PulseHighlight(NineSliceBox(roundRectBackground) as DisplayObject).apply {
                name = "skin"
                normalAlphaKey = "backgroundAlpha"
                normalColorKey = "backgroundColor"
                pressedAlphaKey = "darkBackgroundAlpha"
                pressedColorKey = "darkBackgroundColor"
            }

            container.skin = skin
        }
    }

    private inner class PhoneInspectorSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            val inspector = control as PhoneInspector
            inspector.fontStyle = smallFontStyle
            inspector.smallFontStyle = smallFontStyle
            inspector.hugeFontStyle = hugeFontStyle
            // Wind text uses the large style, while the huge style goes to hugeFontStyle.
            inspector.windFontStyle = largeFontStyle
            inspector.setMultColor(0xffffff)
        }
    }

    private inner class PhoneInspectorBackgroundSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            val inspector = control as PhoneInspector
            inspector.fontStyle = smallFontStyle
            inspector.smallFontStyle = smallFontStyle
            inspector.hugeFontStyle = hugeFontStyle
            inspector.windFontStyle = largeFontStyle
            inspector.setMultColor(0xffffff)
            // The background reacts only in its normal state; no pressed keys are set, unlike
            // createBackgroundSkin.
            val skin = PulseHighlight(NineSliceBox(roundRectBackground) as DisplayObject).apply {
                normalAlphaKey = "backgroundAlpha"
                normalColorKey = "backgroundColor"
                name = "skin"
            }

            inspector.background = skin
        }
    }

    private inner class ClassicInspectorSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            val inspector = control as ClassicInspector
            inspector.fontStyle = mediumFontStyle
            inspector.smallFontStyle = smallFontStyle
            // The classic inspector uses medium as its base font, whereas the phone inspector uses
            // small.
            inspector.temperatureFontStyle = hugeFontStyle
        }
    }

    private inner class ClassicInspectorBackgroundSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            val inspector = control as ClassicInspector
            inspector.fontStyle = mediumFontStyle
            inspector.smallFontStyle = smallFontStyle
            inspector.temperatureFontStyle = hugeFontStyle
            val skin = PulseHighlight(NineSliceBox(roundRectBackground) as DisplayObject).apply {
                normalAlphaKey = "backgroundAlpha"
                normalColorKey = "backgroundColor"
                name = "skin"
            }

            inspector.background = skin
        }
    }

    private inner class CrumbBarSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            val crumbBar = control as CrumbBar
            val atlas = WeatherStage.getStage().root
            // Both crumb textures come from the stage atlas at apply time, not from fields loaded
            // in init.
            crumbBar.setSelectedTexture(atlas.requireRegion("android-crumb-selected"))
            crumbBar.crumbTexture = atlas.requireRegion("android-crumb")
        }
    }

    private inner class CopyrightBarSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            val bar = control as CopyrightBar
            bar.fontStyle = smallFontStyle
        }
    }


    /**
     * Shared by the two round-button handlers. The minimum size checks isTablet or isLargeTablet:
     * at scale 2 that gives floor(108)=108, otherwise 72. The disabled state is a focus-coloured
     * CircleShape, and the overlay is createSelectedSkin's circle, named "selected".
     */
    private fun UiButton.styleSelected() {
        contentWidth = 44 * uiManager.mustDensityScale
        contentHeight = 44 * uiManager.mustDensityScale
        alphaKey = "alpha"
        colorKey = "color"

        val size = if (Flags.isTablet || Flags.isLargeTablet) floor(54f * uiManager.mustDensityScale) else floor(36f * uiManager.mustDensityScale)
        disabledSkin = createFocusedSkin(CircleShape())

        overlay = createSelectedSkin().also { it.name = "selected" }

        setFocusOnStage(true)
        setMinWidth(size)
        setMinHeight(size)

        fontStyle = smallFontStyle
    }

    /**
     * Protected and used for both landscape panel names; it only assigns the shared rounded
     * background.
     */
    protected inner class LandscapePanelSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            val panel = control as LandscapePanel
            panel.backgroundSkin = createBackgroundSkin()
        }
    }



    private inner class LandscapeActionsContainerSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            val container = control as LandscapeActionsContainer
            container.backgroundSkin = createBackgroundSkin()
        }
    }


    private inner class TimeBarSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            val bar = control as TimeBar
            // On large tablets, today's skin overrides both top corners; elsewhere it is the plain
            // rounded box.
            val todaySkin = if (Flags.isLargeTablet) {
                NineSliceBox(roundRectBackground).apply {
                    setCornerOverride(NineSliceBox.NineSliceCompanion.Corner.TOP_LEFT, true)
                    setCornerOverride(NineSliceBox.NineSliceCompanion.Corner.TOP_RIGHT, true)
                }
            } else {
                NineSliceBox(roundRectBackground)
            }
            bar.todaySkin = PulseHighlight(todaySkin as DisplayObject).apply {
                name = "skin"
                normalAlphaKey = "backgroundAlpha"
                normalColorKey = "backgroundColor"
            }
            bar.todayBackSkin = PulseHighlight(NineSliceBox(roundRectInvertedBackground) as DisplayObject).apply {
                name = "back"
                normalAlphaKey = "darkBackgroundAlpha"
                normalColorKey = "darkBackgroundColor"
                pressedAlphaKey = "darkBackgroundAlpha"
                pressedColorKey = "darkBackgroundColor"
            }
            // Tomorrow's skin overrides three corners on every device, and bottom-right only off
            // large tablets. It pairs backgroundAlpha with darkBackgroundColor.
            bar.tomorrowSkin = PulseHighlight(NineSliceBox(roundRectBackground).apply {
                setCornerOverride(NineSliceBox.NineSliceCompanion.Corner.TOP_LEFT, true)
                setCornerOverride(NineSliceBox.NineSliceCompanion.Corner.TOP_RIGHT, true)
                setCornerOverride(NineSliceBox.NineSliceCompanion.Corner.BOTTOM_LEFT, true)
                setCornerOverride(NineSliceBox.NineSliceCompanion.Corner.BOTTOM_RIGHT, !Flags.isLargeTablet)
            } as DisplayObject).apply {
                name = "skin"
                normalAlphaKey = "backgroundAlpha"
                normalColorKey = "darkBackgroundColor"
            }
            // Phones get height 64 and left margin 25; other devices get 85 and 40. At scale 1.5
            // that gives 96 and 37 (floor of 37.5) on phones, and 127 (floor of 127.5) and 60
            // elsewhere.
            var height = floor(64 * uiManager.mustDensityScale)
            bar.leftMargin = floor(25 * uiManager.mustDensityScale)
            bar.hourWidth = floor(4f * uiManager.mustDensityScale)
            if (!Flags.isPhone) {
                height = floor(85 * uiManager.mustDensityScale)
                bar.leftMargin = floor(40 * uiManager.mustDensityScale)
                bar.hourWidth = floor(4f * uiManager.mustDensityScale)
            }

            bar.height = height
            bar.hoursBar.setStripe(StretchableBox(timeStripeRound).also { it.name = "timeStripe" })
            // Phone hour rows are 15*scale and others 20*scale, not floored, unlike the bar
            // height.
            val hourHeight = if (Flags.isPhone)
                15f * uiManager.mustDensityScale
            else
                20f * uiManager.mustDensityScale
            bar.hoursBar.height = hourHeight

            // The local cursor shadows the cursor field, so the body region is reached through
            // this@ControlTheme. rebuild is called only after all four parts are assigned.
            val cursor = bar.cursor
            cursor.body = TextureBitmap(this@ControlTheme.cursor)
            cursor.shadow = TextureBitmap(cursorShadow)
            // The dot skin is built from the cursorDot region.
            cursor.dot = TextureBitmap(cursorDot)
            cursor.glow = TextureBitmap(cursorGlow)
            cursor.rebuild()

            bar.minorBar.textStyle = mediumFontStyle
            // Phones get 21.5*scale and others 24*scale, not floored, unlike the bar height.
            val minorBarHeight = 24 * uiManager.mustDensityScale
            bar.minorBar.height = if (Flags.isPhone) 21.5f * uiManager.mustDensityScale else minorBarHeight
            // Hour labels use smallTime, which is 12 on phones and 18 elsewhere at scale 1.
            bar.hoursBar.fontStyle = smallTimeFontStyle
        }
    }

    private inner class WeatherStatePanelSkin : ControlHandler() {
        override fun apply(control: BaseControl) {
            val panel = control as WeatherStatePanel
            panel.backgroundSkin = createBackgroundSkin()
        }
    }

    /**
     * Shared rounded background: the normal state uses the background keys and the pressed state
     * the dark ones. It is returned as DisplayObject and given no name.
     */
    private fun createBackgroundSkin(): DisplayObject {
        val skin = PulseHighlight(NineSliceBox(roundRectBackground) as DisplayObject).apply {
            normalAlphaKey = "backgroundAlpha"
            normalColorKey = "backgroundColor"
            pressedAlphaKey = "darkBackgroundAlpha"
            pressedColorKey = "darkBackgroundColor"
        }
        return skin
    }

    /**
     * The base angle starts at 2*scale and is raised to 4*scale only when Flags.isTablet is true;
     * isLargeTablet is not checked here.
     */
    private fun createSelectedSkin(): PulseHighlight {
        val skin = CircleShape().apply {
            setBaseAngle(2f * uiManager.mustDensityScale)
        }
        if (Flags.isTablet) {
            skin.setBaseAngle(4f * uiManager.mustDensityScale)
        }
        return PulseHighlight(skin).apply {
            name = "skin"
            normalAlphaKey = "alpha"
            normalColorKey = "color"
        }
    }

    /**
     * A circle whose normal state uses the background keys and whose pressed state uses the dark
     * keys. The transparent round button further overrides its normal alpha.
     */
    private fun createPlainSkin(): PulseHighlight {
        val skin = CircleShape() as DisplayObject
        return PulseHighlight(skin).apply {
            name = "skin"
            normalAlphaKey = "backgroundAlpha"
            normalColorKey = "backgroundColor"
            pressedAlphaKey = "darkBackgroundAlpha"
            pressedColorKey = "darkBackgroundColor"
        }
    }

    /**
     * The same key pattern as createBackgroundSkin, but named "skin" and typed as PulseHighlight
     * so callers can change it.
     */
    private fun createShapeSkin(): PulseHighlight {
        val skin = NineSliceBox(roundRectBackground) as DisplayObject
        return PulseHighlight(skin).apply {
            name = "skin"
            normalAlphaKey = "backgroundAlpha"
            normalColorKey = "backgroundColor"
            pressedAlphaKey = "darkBackgroundAlpha"
            pressedColorKey = "darkBackgroundColor"
        }
    }

    /**
     * The normal state uses the dark keys. The pressed state is fixed at alpha 1 and colour
     * 0xff0000 rather than taken from keys.
     */
    protected fun createDarkRectSkin(): DisplayObject {
        return PulseHighlight(TextureBitmap(rectTexture) as DisplayObject).apply {
            name = "skin"
            normalAlphaKey = "darkBackgroundAlpha"
            normalColorKey = "darkBackgroundColor"
            pressedAlphaOverride = 1f
            pressedColorOverride = 0xff0000
        }
    }

    /**
     * Sets both a normal alpha key and a normal alpha override of 0. Unlike most factories here,
     * it gives the skin no name.
     */
    protected fun createTransparentDarkSkin(): PulseHighlight {
        return PulseHighlight(TextureBitmap(rectTexture) as DisplayObject).apply {
            normalAlphaKey = "darkBackgroundAlpha"
            normalColorKey = "darkBackgroundColor"
            normalAlphaOverride = 0f
            pressedAlphaKey = "darkBackgroundAlpha"
            pressedColorKey = "darkBackgroundColor"
        }
    }

    /**
     * Callers run this before their own settings, so any later assignment overrides it. iconGap is
     * assigned twice and ends at 0. The minimum size is floor(36*scale), or floor(54*scale) when
     * Flags.isTablet is true; at scale 1.5 that gives 54 or 81.
     */
    protected fun styleCommonControl(b: UiButton) {
        b.topPadding = 4 * uiManager.mustDensityScale
        b.bottomPadding = 4 * uiManager.mustDensityScale
        b.leftPadding = 8 * uiManager.mustDensityScale
        b.rightPadding = 8 * uiManager.mustDensityScale
        b.iconGap = 6 * uiManager.mustDensityScale
        b.contentWidth = 44 * uiManager.mustDensityScale
        b.contentHeight = 44 * uiManager.mustDensityScale
        b.fontStyle = mediumFontStyle
        b.alphaKey = "alpha"
        b.colorKey = "color"
        b.iconGap = 0f
        var size = floor(36 * uiManager.mustDensityScale)
        if (Flags.isTablet) {
            size = floor(54 * uiManager.mustDensityScale)
        }
        b.setMinWidth(size)
        b.setMinHeight(size)
    }

    /**
     * The default argument is evaluated on each call, so each call without a body gets a new
     * NineSliceBox. styleSelected passes a CircleShape instead.
     */
    protected fun createFocusedSkin(body: DisplayObject = NineSliceBox(roundRectBackground)): PulseHighlight {
        return PulseHighlight(body).apply {
            name = "skin"
            normalAlphaOverride = 1f
            normalColorKey = "focusColor"
            pressedAlphaOverride = 1f
        }
    }

    companion object

    /**
     * On large tablets, a highlighted tile overrides every corner except top-left, the corner
     * DayTileSkin detaches for highlighted tiles. A focused tile overrides every corner except
     * top-right. In all other cases the skin is the flat rect texture.
     */
    protected fun createTileSkin(tile: DayTile): DisplayObject {
        var skin: PulseHighlight? = null
        if (Flags.isLargeTablet) {
            if (tile.isHighlighted()) {
                val backCurve = NineSliceBox(roundRectBackground).apply {
                    setCornerOverride(NineSliceBox.NineSliceCompanion.Corner.TOP_RIGHT, true)
                    setCornerOverride(NineSliceBox.NineSliceCompanion.Corner.BOTTOM_LEFT, true)
                    setCornerOverride(NineSliceBox.NineSliceCompanion.Corner.BOTTOM_RIGHT, true)
                }
                skin = PulseHighlight(backCurve)
            } else if (tile.isFocused2()) {
                val backCurve = NineSliceBox(roundRectBackground).apply {
                    setCornerOverride(NineSliceBox.NineSliceCompanion.Corner.TOP_LEFT, true)
                    setCornerOverride(NineSliceBox.NineSliceCompanion.Corner.BOTTOM_LEFT, true)
                    setCornerOverride(NineSliceBox.NineSliceCompanion.Corner.BOTTOM_RIGHT, true)
                }
                skin = PulseHighlight(backCurve)
            }
        }
        if (skin == null) {
            skin = PulseHighlight(TextureBitmap(rectTexture))
        }
        // The normal state uses the dark keys and the pressed state the plain background keys, the
        // reverse of createBackgroundSkin.
        skin.name = "skin"
        skin.normalAlphaKey = "darkBackgroundAlpha"
        skin.normalColorKey = "darkBackgroundColor"
        skin.pressedAlphaKey = "backgroundAlpha"
        skin.pressedColorKey = "backgroundColor"
        return skin
    }
}
