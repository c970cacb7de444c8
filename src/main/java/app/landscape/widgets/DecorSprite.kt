/*
 * Draws one scenery prop of a landscape, tints it for the current light and season, and can
 * forward taps on it. On attach it mirrors the sprite if needed, sets up hit testing, and then
 * tints it; after that it tints again on every full or light update. If the container has a snow
 * child, that child is shown or hidden and the body is tinted on its own. Otherwise the whole
 * display object gets one color transform with baseColor or "snow" as its tint.
 */
package app.landscape.widgets

import app.ui3.TapListener
import landscape.LandscapeDelta
import landscape2.LandscapePart
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Rectangle

open class DecorSprite(name: String, pseudoZ: Float) : LandscapePart(name) {
    /**
     * NaN means the alpha is left alone; it is applied only when the sprite has no snow child.
     */
    var baseAlpha: Float = Float.Companion.NaN
    var baseColor: String = "ground"
    /** Marks a far layer of the scene (forests, fields) behind the near props. */
    var isBackground: Boolean = false
    @JvmField
    var interactive: Boolean = false
    var forceSnow: Boolean = false
    @JvmField
    var winterSnow: Boolean = false

    var hitRect: Rectangle? = null
    /** Shows the sprite mirrored left to right, set before the part is attached. */
    var flipped: Boolean = false
    private val hitTestHelper = TapListener()


    init {
        super.pseudoZ = pseudoZ
    }

    /**
     * Passes each tap on the attached container to changeEvent as the raw PixiEvent.
     */
    private val hitListener: TapListener.TapHandler = object : TapListener.TapHandler() {
        override fun onTap(e: PixiEvent) {
            this@DecorSprite.changeEvent.fire(e)
        }
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all || delta.light) {
            updateGround()
        }
    }

    protected open fun updateGround() {
        val dob: DisplayObject = dob ?: return

        var tint = baseColor
        // For example, with winterSnow true and seasonId "winter", tint becomes "snow" even though
        // baseColor is "ground"; this tint is used only in the branch without a snow child.
        if (forceSnow || (winterSnow && context.day.seasonId == "winter")) tint = "snow"
        val dobContainer = this.container

        // Both names are tried, so assets may call the child either "snow_mc" or "snow".
        var snow = dobContainer.getChildByNameOrNull("snow_mc")
        if (snow == null) snow = dobContainer.getChildByNameOrNull("snow")
        if (snow != null) {
            var body = dobContainer.getChildByNameOrNull("body_mc")
            if (body == null) body = dobContainer.getChildByNameOrNull("body") as DisplayObject

            // In this branch only forceSnow and the current season are read; winterSnow is not.
            val winter = context.day.seasonId == "winter"
            snow.isVisible = forceSnow || winter
            if (!forceSnow && !winter) {
                applyGround(body, this.pseudoZ)
            } else {
                applyTint(snow, this.pseudoZ, "snow")
                applyGround(body, this.pseudoZ)
            }
        } else {
            if (!this.baseAlpha.isNaN()) {
                dob.alpha = this.baseAlpha
            }
            val colorTransform = dob.requestColorTransform()
            context.renderLayer(colorTransform, this.pseudoZ, tint)
            dob.applyColorTransform()
        }
    }

    override fun onAttachSetup() {
        val displayObject = dob ?: return
        // -abs keeps the sprite mirrored even if attach runs more than once, where a sign flip
        // would undo it.
        if (flipped) displayObject.scaleX = -Math.abs(displayObject.scaleX)

        if (displayObject is DisplayObjectContainer) {
            val containerOb = displayObject
            containerOb.isInteractive = interactive
            if (this.interactive) {
                // A hitRect, if set, replaces the container's own hit area before the tap helper
                // is attached.
                hitRect?.let { containerOb.hitRect = it }
                hitTestHelper.attach(containerOb, hitListener)
            }
        }
        updateGround()
    }

    override fun onDetach() {
        if (interactive) {
            hitTestHelper.detach()
        }
    }
}
