package airport

import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import app.script.MotionTween
import color.multiply
import color.setTint
import landscape.LandscapeDelta
import landscape2.LandscapePart
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.TextureBitmap as Sprite
import rs.lib.mp.pixi.DisplayUtil

/**
 * Plane built from the sprite-tree symbol symbolId; its actor is added to the parent PlanesPart
 * container, not to this part's own dob.
 */
class PlanePart(private val symbolId: String) : LandscapePart() {
    private val flipXAction: () -> Unit = {
        updateVisuals()
    }
    lateinit var actor: Actor
        private set
    private var script: MotionTween? = null
    private lateinit var body: Sprite
    private var top: DisplayObject? = null
    private var front: DisplayObject? = null
    private var topLight: DisplayObject? = null
    private var tailSpot: DisplayObject? = null
    private var cabinLight: Sprite? = null
    private lateinit var closeWingLight: Sprite

    private fun flipLabels(container: DisplayObjectContainer) {
        for (c in container.children) {
            if (c.name == "label") {
                // Labels get scaleX 1 when the actor is flipped and -1 otherwise, so that text
                // keeps reading forward whichever way the plane faces.
                c.scaleX = (if (actor.isFlipX) 1f else -1f)
            }
            if (c.name == "tailLabel") {
                // A tailLabel flips its inner "label" child if it has one, otherwise the tailLabel
                // itself.
                var targetDob: DisplayObject = c as DisplayObjectContainer
                val label = c.getChildByNameOrNull("label")
                if (label != null) {
                    targetDob = label
                }
                targetDob.scaleX = (if (actor.isFlipX) 1f else -1f)
            }
            // Recurses into every container, so labels at any depth are reached.
            if (c is DisplayObjectContainer) {
                flipLabels(c)
            }
        }
    }

    override fun removeFallbackDob() {
        val dob = checkNotNull(this.dob)
        val parent = checkNotNull(dob.parent)
        parent.removeChild(dob)
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all || delta.light) {
            updateVisuals()
        }
    }

    override fun onVisibleChanged(value: Boolean) {
        script?.isEnabled = value
    }

    fun flipSkin() {
        val skin = (actor.content as DisplayObjectContainer).getChildByNameOrNull("skin")
        if (skin is DisplayObjectContainer) {
            flipLabels(skin)
        }
    }

    fun getPlanesPart(): PlaneLayer {
        return requireParent().parent as PlaneLayer
    }

    fun isBoingPlane(): Boolean {
        return symbolId == "Boing1"
    }

    fun setScript(script: MotionTween) {
        // Only one script runs at a time; the previous one is cancelled before the new one starts.
        this.script?.cancel()
        this.script = script
        // The new script starts paused if the part is not playing.
        script.isEnabled = this.isPlaying()
        script.start()
    }

    fun setFront(front: DisplayObject?) {
        this.front = front
    }

    fun updateVisuals() {
        // Nothing to update until doAttachDob has created the actor and sprites.
        if (!attached) return

        val plane = actor.content as DisplayObjectContainer
        val lightSource = context2.weather.isLightOn()
        val scale = 200f
        applyGround(body, scale)
        top?.let { applyGround(it, scale) }
        front?.let { applyGround(it, scale) }
        plane.getChildByNameOrNull("skin")?.let { applyGround(it, scale) }
        val ct = PixiStage.current().requestColorTransform()

        val test = context2
        test.renderLayer(ct, 200f, "light")
        topLight?.let {
            it.isVisible = lightSource
            if (lightSource) {
                DisplayUtil.setColorTransform3(it, ct)
            }
        }
        tailSpot?.let {
            it.isVisible = lightSource
            val mc = it as DisplayObjectContainer
            val light = checkNotNull(mc.getChildByNameOrNull("light_mc"))
            val mask = checkNotNull(mc.getChildByNameOrNull("mask_mc"))
            // The spot's inner light and mask stay hidden whatever the light state.
            light.isVisible = (false)
            mask.isVisible = (false)
        }
        cabinLight?.let {
            it.isVisible = lightSource
            if (lightSource) {
                applyTint(it, 200f, "light")
            }
        }
        closeWingLight.isVisible = lightSource
        // red / green interchanged for plane that flips
        val color = if (!actor.isFlipX) 0x0000FF00 else 0x00FF0000
        // The wing colour is multiplied by the scene light transform, so the lamp dims along with
        // the rest of the plane.
        val wingCt = PixiStage.current().requestColorTransform()
        wingCt.setTint(color)
        wingCt.multiply(ct)
        DisplayUtil.setColorTransform3(closeWingLight, wingCt)
    }

    private val tickListener = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            val dt = context2.renderer.ticker.deltaMs
            if (!DebugFlags.bannersEnabled) {
                val mc = checkNotNull((actor.content as DisplayObjectContainer).getChildByNameOrNull("topLight_mc"))
                // Blinks the top light for 50 ms in every 1000 ms, stretched by DebugFlags.scale.
                // With scale 2 it shows for 100 ms every 2 s.
                mc.isVisible = ((Clock.currentTimeMs().toDouble() / DebugFlags.scale) % 1000 < 50.0)
            }
            actor.tick(dt)
            script?.tick(dt)
        }
    }

    override fun onAttachSetup() {
        val context = context2
        // Removed again in onDetach.
        context.model.ticker.onTick.add(this.tickListener)
    }

    override fun createDob() {
        val planesPart = checkNotNull(parent).parent as PlaneLayer
        val planesSpriteTree = planesPart.atlas
            ?: throw RuntimeException("PlanePart exists while planes sprite-tree is not loaded yet")
        val newDob = planesSpriteTree.findDisplayObject(symbolId)
        if (newDob == null) {
            Log2.error("PlanePart.doAttachDob() failed to create dob, symbolId=$symbolId")
            // Stops here, so actor and the sprite fields are not set for this symbol.
            return
        }
        actor = Actor(newDob)
        actor.data = this
        val variant = newDob as DisplayObjectContainer
        this.dob = newDob

        body = planesSpriteTree.findByName(variant, "body_mc") as Sprite
        top = planesSpriteTree.findByName(variant, "top")
        topLight = planesSpriteTree.findByName(variant, "topLight_mc")
        tailSpot = planesSpriteTree.findByName(variant, "tailSpot_mc")
        cabinLight = planesSpriteTree.findByName(variant, "cabinLight_mc") as Sprite?
        closeWingLight = planesSpriteTree.findByName(variant, "closeWingLight_mc") as Sprite
        val mc = checkNotNull(planesSpriteTree.findByName(variant, "topLight_mc"))
        mc.isVisible = (!mc.isVisible)
        actor.width = body.width
        planesPart.container.addChild(actor)
        closeWingLight.isVisible = false
        cabinLight?.isVisible = false
        // Recomputes the wing colours whenever the actor flips.
        actor.onFlipX.add(flipXAction)
        updateVisuals()
    }

    override fun onDetach() {
        context2.renderer.ticker.onTick.remove(tickListener)
        this.script?.cancel()
        this.script = null
    }
}
