/*
 * Draws a button-like row with a geo-location arrow, the current location name and, in some screen
 * modes, a search icon. It fires tapEvent when tapped or activated by key. Pointer events flow
 * through motionListener: a press sets pressed, moves keep pressed in step with hit testing, and a
 * release over the button fires the tap. Location changes and UI manager events refresh the text
 * and colors; these listeners are added when the button joins a stage and removed when it leaves.
 * Colors come from the properties named by colorKey and alphaKey, so both keys must be set before
 * the content updates.
 */
package app.tablet

import animator.Tween
import app.core.Log2
import i18n.Strings
import app.layout.ContainerLayout
import app.text2.TextField
import app.text2.TextFieldFactory
import app.theme.App
import app.ui4.PulseHighlight
import landscape.pixi.tween.DisplayObjectTweens
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.PixiKeyEvent
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.ui.SkinnedContainer
import app.scene.WeatherStage

/**
 * Looks like a button control and can be used where button is expected
 */
class LocationButton(private val view: App) : SkinnedContainer(LocationButton.create()) {

    /**
     * Name of the float property used as alpha when the button is not focused; updateColors throws
     * while it is null.
     */
    @set:JvmName("setAlphaKeyProperty") var alphaKey: String? = null

    /**
     * Name of the int property used as text and icon color when the button is not focused;
     * updateColors throws while it is null.
     */
    @set:JvmName("setColorKeyProperty") var colorKey: String? = null

    /**
     * Tracks the pulse highlight so that fireTap and disableHighlight act only while it is on.
     */
    private var highlighted = false

    private val buttonName = "LocationButton"

    @JvmField
    var tapEvent = EventDispatcher2()

    /**
     * Last requested y; it is NaN until the first call, so that call snaps the button into place.
     */
    private var yPosition = Float.NaN

    /**
     * Built on the first setYPosition call and reused afterwards; each slide along y takes 250 ms.
     */
    private val tween: Tween by lazy {
        var tween = DisplayObjectTweens.yTween(this)
        tween.setDuration(250L)
        tween
    }

    private val arrowIcon: TextureBitmap
    private var searchIcon: TextureBitmap? = null
    val label: TextField

    private val locationChangeListener: (Event) -> Unit = {
        updateContent()
    }

    private val colorListener =  ObjectEventListener<Any?> {
        updateColors()
    }

    private val motionListener = ObjectEventListener<Any?> { e ->
        val event = e as PixiEvent
        // A non-interactive button ignores every pointer event, so it never presses or taps.
        if (!isInteractive) return@ObjectEventListener
        if (event.isDown) {
            highlightOn()
        } else if (event.isMove) {
            handleHoverChange()
        } else if (event.isUp) {
            handleRelease()
        }
    }


    init {
        isInteractive = true
        setFocusOnStage(true)
        setConsumesMotion(true)

        var weatherAtlas = WeatherStage.instance.uiAtlas
        var uiController = view.stage.uiManager
        var densityScale = uiController.getDensityScale()
        // The content is the container built by create, so the casts to LayoutContainer and
        // ContainerLayout hold.
        val content = this.content ?: throw IllegalStateException("Required value was null.".toString())
        val layout = (content as LayoutContainer).layout as ContainerLayout
        layout.setItemSpacing(8 * densityScale)
        // Sizes scale with density: at scale 2, the spacing is 16 and the padding on each side is
        // 32.
        val padding = 16 * densityScale
        layout.setMainPaddingStart(padding)
        layout.setMainPaddingEnd(padding)


        arrowIcon = TextureBitmap(weatherAtlas.getRegion("geo-location-arrow"))
        content.addChild(arrowIcon)
        var style = uiController.requireRoot().mediumFontStyle
        label = TextFieldFactory.createTextField(style)
        label.text = "?"
        // Caps the name's width at 325 density units; at scale 1.5 that is 487.5.
        label.setMaxWidth(densityScale * 325)
        invalidateLayout()

        content.addChild(label)

        var view = view
        // The search icon exists only when windowHeight is not 2 and timeOffset is 0; otherwise
        // searchIcon stays null and every later update to it is skipped.
        if (view.windowHeight != 2 && view.screen.timeOffset == 0) {
            val icon = TextureBitmap(weatherAtlas.getRegion("search"))
            this.searchIcon = icon
            content.addChild(icon)
        }
    }

    /**
     * Rebuilds the text, icon visibility and colors from the current location, then lays the row
     * out again. A stub location on an interactive button shows a search prompt instead of a name,
     * and an unresolved city shows "?".
     */
    private fun updateContent() {
        val location = view.clientItemState.location
        val cityInfo = location.resolveCityInfo()
        var locationName = cityInfo?.name ?: "?"
        if (location.isStubLocation && isInteractive) {
            locationName = Strings.get("Tap to search for a location")
        }

        label.text = locationName

        arrowIcon.isVisible = location.isGeoLocation
        // The search icon follows interactivity, which is why doSetInteractive runs this method
        // again.
        this.searchIcon?.isVisible = isInteractive

        updateColors()

        (this.content ?: throw IllegalStateException("Required value was null.".toString())).invalidate()
        invalidateLayout()
        revalidate()
    }

    /**
     * Needs a stage and both keys. Focus forces white at full alpha, and a disabled world halves
     * alpha; for example, a property alpha of 0.8 becomes 0.4. The label and both icons share the
     * result.
     */
    private fun updateColors() {
        val uiController = this.stage?.uiManager ?: throw IllegalStateException("Required value was null.".toString())

        val textColor = if (isFocused) 0xffffff else uiController.getIntProperty(colorKey ?: throw IllegalStateException("Required value was null.".toString()))
        var alpha = if (isFocused) 1f else uiController.getFloatProperty(alphaKey ?: throw IllegalStateException("Required value was null.".toString()))
        if (!isWorldEnabled) {
            alpha = 0.5f * alpha
        }

        label.setMultColor(textColor)
        label.alpha = alpha

        arrowIcon.color = textColor
        arrowIcon.alpha = alpha

        this.searchIcon?.color = textColor
        this.searchIcon?.alpha = alpha
    }

    private fun fireTap() {
        // A tap ends any running highlight first, which also refreshes the content.
        if (this.highlighted) {
            disableHighlight()
        }

        tapEvent.fire()
    }

    private fun highlightOn() {
        isPressed = true
    }

    private fun handleRelease() {
        isPressed = false
        // Pressed is cleared on every release, but the tap fires only when the release is still
        // over the button.
        if (!isHit) return
        this.fireTap()
    }

    private fun handleHoverChange() {
        this.isPressed = isHit
    }

    fun setAlphaKey(key: String?) {
        if (alphaKey == key) return
        this.alphaKey = key
    }

    fun setColorKey(key: String?) {
        if (colorKey == key) return
        this.colorKey = key
    }

    /**
     * The first call sets y directly, so the tween starts at its own target. Later calls slide
     * from the current y to the new value and cancel any slide in progress.
     */
    fun setYPosition(y: Float) {
        val old = yPosition
        if (old == y) return
        if (old.isNaN()) this.y = y
        yPosition = y
        tween.setTarget(y)
        if (tween.isRunning()) tween.cancel()
        tween.start()
    }

    fun enableHighlight() {
        this.highlighted = true
        // The flag is kept even off stage, but the pulse starts only when the button is on a
        // stage; the default skin must be a PulseHighlight or the cast throws.
        if (this.stage == null) return
        (this.defaultSkin as PulseHighlight).startHighlight()
        this.updateContent()
    }

    fun disableHighlight() {
        // Calling this without an active highlight only logs.
        if (!this.highlighted) {
            Log2.logSevere("Not in highlight state")
            return
        }

        this.highlighted = false

        (this.defaultSkin as PulseHighlight).stopHighlight()
        this.updateContent()
    }

    override fun setFocused(focused: Boolean) {
        super.setFocused(focused)
        // Recolors on every focus change, because focus overrides the themed color and alpha.
        this.updateColors()
    }

    override val isFocused: Boolean
        get() = super.isFocused

    override fun doAfterChildrenAdded() {
        // Filling the content after children are added needs a stage for the color properties.
        if (this.stage == null) {
            throw IllegalStateException("stage is null".toString())
        }
        this.updateContent()
    }

    override fun doSetInteractive(interactive: Boolean) {
        if (this.stage == null) return

        this.updateContent()
    }

    override fun doStageAdded() {
        super.doStageAdded()

        val stage = this.stage ?: throw IllegalStateException("Required value was null.".toString())
        // Each listener added here is removed again in doStageRemoved.
        stage.uiManager.eventDispatcher.add(colorListener)
        onMotion.add(motionListener)
        view.clientItemState.location.onChange.add(locationChangeListener)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()

        val stage = this.stage ?: throw IllegalStateException("Required value was null.".toString())
        stage.uiManager.eventDispatcher.remove(colorListener)
        onMotion.remove(motionListener)
        view.clientItemState.location.onChange.remove(locationChangeListener)
    }

    override fun onActivateKey(e:PixiKeyEvent) {
        this.fireTap()

        // Marks the key event as consumed after firing the tap.
        e.consumed = true
    }

    override fun onKey(e:PixiKeyEvent) {
    }

    override fun getStyleName(): String {
        return this.buttonName
    }

    companion object {
        private fun create(): LayoutContainer {
            val layout = ContainerLayout()
            layout.setCrossAlignment(2)
            val res = LayoutContainer(layout)
            res.name = "container"

            return res
        }
    }
}
