package valrilio

import app.render.AndroidPixiRenderer
import app.ui3.ContainerPart
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.GlDrawable
import rs.lib.mp.pixi.QuadShape

class ArmatureView : ContainerPart() {
    /**
     * Draws the armature with this node's world transform and clip rect, then resets both so later
     * draws are unaffected.
     */
    private inner class ClipRenderer : GlDrawable() {
        override fun doInit() {
        }

        override fun doRender(transform: FloatArray) {
            // Fails if rendered before being added to a stage.
            val renderer = stage!!.renderer as AndroidPixiRenderer
            renderer.matrix = worldTransform
            renderer.stats = worldClipRect
            val armature = this@ArmatureView.armature
            armature?.let{
                renderer.renderObject(it)
            }
            renderer.matrix = null
            renderer.stats = null
        }
    }

    private var armature: DisplayObject? = null

    private var currentScale = 0f

    private val bones: ClipRenderer
    private val slots: QuadShape

    init {
        isInteractive = true
        bones = ClipRenderer()
        // Flips vertically and halves height.
        bones.scaleY = -.5f
        addChild(bones)
        slots = QuadShape()
        addChild(slots)
        // Clearing the color transform lets the vertex colors below show as set.
        slots.setColorTransform(null)
        // Top two vertices alpha 0.4, bottom two 1, giving a vertical fade.
        slots.setVertexRgbAlpha(0, 0, .4f)
        slots.setVertexRgbAlpha(1, 0, .4f)
        slots.setVertexRgbAlpha(2, 0, 1f)
        slots.setVertexRgbAlpha(3, 0, 1f)
    }

    fun setArmature(armature: DisplayObject?) {
        this.armature = armature
    }

    @JvmName("setViewScale")
    fun setScale(scale: Float) {
        // Skips equal values; the initial 0 makes setScale(0) a no-op.
        if (this.currentScale == scale) return
        this.currentScale = scale
        // Since scaleY is -0.5, scale 2 gives y = 1.
        bones.y = -scale * bones.scaleY
    }

    /**
     * Keeps the gradient quad covering the whole view.
     */
    override fun onRenderStart() {
        slots.width = width
        slots.height = height
    }

    companion object
}
