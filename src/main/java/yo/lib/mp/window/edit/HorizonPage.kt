/*
 * Lets the user set the landscape's horizon level by dragging a bubble thumb over a landscape
 * scaled to fit the screen, while a translucent green quad shades everything below the level.
 * doGlStart saves the parallax and user-transform flags, turns off navigation and stereo, stacks
 * the quad, hint label and thumb above the glass, and seeds value from the manifest. doGlFinish
 * restores those flags and removes the same children, so the two calls must come in pairs. Touches
 * on the thumb are mapped into landContainer coordinates and assigned to value, whose setter
 * clamps, re-lays out and posts a manifest update; releasing reshows the hints and posts a save
 * request.
 */
package yo.lib.mp.window.edit

import app.core.Clock
import app.core.Log2
import gl.particles.Vector2
import i18n.Strings
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.QuadShape
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureBitmap
import app.scene.WeatherStage
import app.widget3.UiLabel
import yo.lib.mp.model.landscape.LandscapeTransform
import kotlin.math.min

class HorizonPage : GlPage(Strings.get("Horizon Level")) {
    private var oldIsParallaxEnabled = false
    private var oldToFitViewportWidth = false
    private val landContainer: DisplayObjectContainer
        get() = landscape.scene.landscapeLayer.dob as DisplayObjectContainer

    private val levelQuad by lazy { QuadShape() }

    private lateinit var thumb: TextureBitmap
    private val messageLabel by lazy {
        UiLabel().apply {
            name = "message-label"
            setup()
            textField.text = Strings.get("Set horizon level")
        }
    }

    /**
     * Clamp range for value, in landContainer pixels; doGlStart resets it to 0 through the scene's
     * full height.
     */
    private var maxValue: Int = 100
    private var minValue: Int = 0
    private var dragStartPoint: Vector2? = null
    /**
     * Last global press point; doLayout uses it to place the thumb horizontally, and null puts the
     * thumb back at screen centre.
     */
    private var lastPressPoint: Vector2? = null

    /**
     * Level in pixels.
     */
    var value: Int = 0
        set(value) {
            // The equality test runs on the unclamped input, so with maxValue 500 a second
            // assignment of 700 still clamps to 500, lays out and posts again.
            if (field == value) return
            field = value
            if (field < minValue) field = minValue
            if (field > maxValue) field = maxValue
            layout()
            // Divides by the scene scale factor to get manifest units, e.g. 600 at factor 2 stores
            // 300; doGlStart multiplies by the same factor when reading it back.
            val level = field.toFloat()/landscape.scene.getScaleFactor()
            val mainInfo = landscape.requireInfo().mainInfo
            val manifest = mainInfo.manifest
            // The manifest write, delta flag and apply run later on the thread controller; the
            // delta is marked before apply.
            Clock.getThreadController().post { ->
                manifest.modifySealed {
                    manifest.defaultView.setHorizonLevel(level.toInt())
                }
                mainInfo.requestDelta().manifest = true
                mainInfo.apply()
            }
        }

    private val onMotionSignal = object : ObjectEventListener<PixiEvent> {
        override fun onEvent(e: PixiEvent) {
            // action id 3 is a cancelled gesture
            if (e.action == 3) {
                onCancel(e)
            } else if (e.isDown) {
                // Down and up events are consumed, but move events are left unconsumed.
                e.consumed = true
                onTouchBegan(e)
            } else if (e.isMove) {
                onTouchMove(e)
            } else if (e.isUp) {
                e.consumed = true
                onTouchEnd(e)
            }
        }
    }

    private fun onCancel(e: PixiEvent?) {
        onTouchEnd(e)
    }

    private fun onTouchBegan(event: PixiEvent) {
        val p = Vector2(event.x, event.y)
        dragStartPoint = p
        // A press moves the level only when the event reports movement; otherwise only the drag
        // start is recorded.
        if (event.isMoved) {
            lastPressPoint = p
            reflectPress(p)
        }
    }

    /**
     * Also reached from a cancelled gesture, which passes a null event.
     */
    private fun onTouchEnd(event: PixiEvent?) {
        lastPressPoint = null
        messageLabel.isVisible = true
        screen.bottomContainer.isVisible = true
        layout()
        Clock.getThreadController().post { ->
            host.requestSave()
        }
    }

    private fun onTouchMove(event: PixiEvent) {
        if (event.isMoved) {
            val p = Vector2(event.x, event.y)
            lastPressPoint = p
            reflectPress(p)
        }
    }

    private fun reflectPress(p: Vector2) {
        val q = Vector2()
        q.set(p)
        landContainer.globalToLocal(q, q)
        // The y coordinate in landContainer space becomes the level, the same space doLayout maps
        // back with localToGlobal.
        val level = q.coords[1].toInt()
        value = level
        // The hint label and bottom bar stay hidden while dragging until onTouchEnd shows them
        // again.
        messageLabel.isVisible = false
        screen.bottomContainer.isVisible = false
    }

    override fun doGlFinish() {
        screen.backgroundBarFlow.isVisible = true
        landscapeNest.setNavigationEnabled(true)
        val stereoManager = landscape.getRenderer().camera.stereoManager
        stereoManager.setEnabled(true)

        val context = landscape.context
        // Restores the values saved in doGlStart; thumb is lateinit, so this method needs
        // doGlStart to have run first.
        context.setParallaxEnabled(oldIsParallaxEnabled)
        landscape.scene.setUserTransformAllowed(oldToFitViewportWidth)
        screen.setGlassVisible(false)

        screen.removeChild(levelQuad)

        thumb.onMotion.remove(onMotionSignal)
        screen.removeChild(thumb)
        screen.removeChild(messageLabel)
    }

    override fun doGlStart() {
        super.doGlStart()
        screen.backgroundBarFlow.isVisible = false
        landscapeNest.setNavigationEnabled(false)
        val stereoManager = landscape.getRenderer().camera.stereoManager
        stereoManager.setEnabled(false)

        val context = landscape.context
        oldIsParallaxEnabled = context.isParallaxEnabled()
        context.setParallaxEnabled(false)
        val view = landscape.scene
        oldToFitViewportWidth = view.isUserTransformAllowed()
        view.setUserTransformAllowed(false)

        screen.setGlassVisible(true, 2)
        // Index just above the glass; the quad goes there, then the label and the thumb, so the
        // thumb ends up on top.
        var childIndex = 1 + screen.children.indexOf(glass)
        levelQuad.color = 0x73D569
        levelQuad.alpha = 0.5f
        screen.addChildAt(levelQuad, childIndex)

        thumb = TextureBitmap(WeatherStage.instance.uiAtlas.getRegion("horizon_bubble"))
        thumb.apply {
            // Centring the pivot makes thumb.x and thumb.y place the bubble's centre on the level
            // line.
            pivotX = textureRef!!.frame.width / 2f
            pivotY = textureRef!!.frame.height / 2f
            isInteractive = true
            onMotion.add(onMotionSignal)
        }
        screen.addChildAt(messageLabel, ++childIndex)
        screen.addChildAt(thumb, ++childIndex)

        minValue = 0
        maxValue = view.getFullHeight()
        var level = (view.viewInfo.manifest.getHorizonLevel() * view.getScaleFactor()).toInt()
        Log2.info("view.manifest.level=$level")
        // A negative stored level is treated as unset and defaults to 80% of full height, e.g.
        // 1000 gives 800.
        if (level < 0) {
            level = (maxValue * 0.8f).toInt()
        }
        value = level

        Clock.getThreadController().post { ->
            host.requestSave()
        }
    }

    override fun doLayout() {
        val c = Vector2(0f, 0f)
        thumb.globalToLocal(c, c)
        val thumbRight = c.coords[0]
        val viewportWidth = screen.width
        val thumbHeight = thumb.height
        // The hit area runs from the thumb-local x of the global origin across the viewport width,
        // so a touch anywhere in the thumb's row grabs it.
        thumb.hitRect = Rectangle(thumbRight, 0f, viewportWidth, thumbHeight)

        val transform = LandscapeTransform()
        // The smaller ratio fits the whole scene, e.g. a 1000x500 screen and a 2000x2000 scene
        // give min(0.5, 0.25) = 0.25, with pan reset to the origin.
        val scale = min(screen.width / landscape.scene.getFullWidth(), screen.height / landscape.scene.getFullHeight()).toFloat()
        transform.scale = scale
        transform.pan.coords[0] = 0f
        transform.pan.coords[1] = 0f
        landscape.scene.setUserTransform(transform)

        val p = Vector2()
        val pressPoint = lastPressPoint
        if (pressPoint != null) {
            p.set(pressPoint)
            screen.globalToLocal(p, p)
            thumb.x = p.coords[0]
        } else {
            thumb.x = screen.width / 2f
        }

        p.coords[0] = 0f
        p.coords[1] = value.toFloat()
        landContainer.localToGlobal(p, p)

        levelQuad.x = 0f
        levelQuad.y = p.coords[1]
        // The quad covers from the level line down to the bottom of landscapeNest.
        levelQuad.setSize(screen.width, landscapeNest.height - p.coords[1])

        thumb.y = p.coords[1]
        messageLabel.validate()
        messageLabel.x = screen.width/2 - messageLabel.width/2
        messageLabel.y = p.coords[1] - thumb.height/2 - messageLabel.height
        // Keeps the label above the bottom container, less the HUD padding.
        val bottom = screen.bottomContainer.y - screen.hudPadding
        if (messageLabel.y + messageLabel.height > bottom) {
            messageLabel.y = bottom - messageLabel.height
        }
    }
}
