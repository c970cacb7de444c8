/*
 * Renders mirrored copies of registered display objects into an offscreen texture cleared to the
 * fog color, for use as landscape reflections. Setup is deferred: when the object is added to a
 * stage it queues creation of the texture and framebuffer before the next frame, and only then
 * sets ready. Renderer events later queue a resize or a rebuild of the buffer. render draws each
 * Reflection's target flipped about the line at its pivot plus offset, clipped to the mirrored
 * clip rectangle, then restores the renderer state.
 */
package landscape2

import android.opengl.GLES20
import gl.particles.Framebuffer
import gl.particles.Vector2
import landscape.LandscapeContext
import app.core.DebugFlags
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MatrixOps
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Renderable

class LandscapeReflection(private val context: LandscapeContext) : DisplayObjectContainer(), Renderable {

    /**
     * Becomes true only after the queued setup in doStageAdded has created the texture and the
     * buffer.
     */
    var ready = false
    private val reflections: ArrayList<Reflection> = ArrayList()
    var reflectionTexture: rs.lib.mp.pixi.Texture? = null
    private var landscapeBuffer: Framebuffer? = null
    private var rendering = false
    private var pendingDispose: Boolean = false

    init {
        name = "landscapeReflection"
    }

    private fun onRendererResize() {
        val renderer = checkNotNull(stage).renderer
        renderer.postBeforeFrame {
            if (!isDisposed) {
                resizeBuffer()
            }
        }
    }

    /**
     * Releases the framebuffer and builds a fresh one at the current view size before the next
     * frame; the isDisposed check skips this if disposal happened while the block was queued.
     */
    private fun onSurfaceDropped() {
        val renderer = checkNotNull(stage).renderer
        renderer.postBeforeFrame {
            if (!isDisposed) {
                landscapeBuffer?.release()
                landscapeBuffer = null
                resizeBuffer()
            }
        }
    }

    /**
     * Resizes the reflection texture to the view size and creates or resizes the frame buffer.
     */
    private fun resizeBuffer() {
        val stage = stage ?: return
        val renderer = stage.renderer
        val width = renderer.getViewWidth()
        val height = renderer.getViewHeight()
        // Throws unless the texture exists, so this must only run after the queued setup in
        // doStageAdded.
        val texture = checkNotNull(reflectionTexture)
        texture.resize(width, height)
        val buffer = landscapeBuffer
        // The first call creates the buffer and unbinds it so drawing is not left redirected;
        // later calls resize it in place.
        if (buffer == null) {
            val newBuffer = Framebuffer(renderer, width, height)
            newBuffer.unbind()
            landscapeBuffer = newBuffer
        } else {
            buffer.resize2(width, height)
        }
    }

    override fun render(renderer: MpPixiRenderer) {
        // Both throw if render runs before the deferred setup has finished.
        val buffer = checkNotNull(landscapeBuffer)
        val texture = checkNotNull(reflectionTexture)
        buffer.bind()
        buffer.setAttachment(0, texture, true)
        if (DebugFlags.debug) {
            buffer.checkStatus("LandscapeReflection.render()")
        }
        val fogColor = context.fog.fogColor
        // Unpacks 0xRRGGBB into channels from 0 to 1; for example, 0x336699 gives 0.2, 0.4 and
        // 0.6.
        val r = ((fogColor shr 16) and 0xff).toFloat() / 255
        val g = ((fogColor shr 8) and 0xff).toFloat() / 255
        val b = (fogColor and 0xff).toFloat() / 255
        GLES20.glClearColor(r, g, b, 1.0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        rendering = true
        renderer.invalidate()
        for (reflection in reflections) {
            var target = reflection.target
            // r[1] below is the global y of the point at the target's pivotY plus the reflection
            // offset, which is the line the image is flipped about.
            var pivotGlobal = Vector2(0f, target.pivotY + reflection.getOffset())
            target.localToGlobal(pivotGlobal, pivotGlobal)
            val r = pivotGlobal.values
            // mirror vertically around the reflection line
            val mirror = MatrixOps.createIdentity3()
            MatrixOps.setIdentity(mirror)
            // With these entries y maps to 2*r[1] - y, the same flip used for the clip edges
            // below; with the line at 100, y 80 lands at 120.
            mirror[2] = 0f;
            mirror[4] = -1f;
            mirror[5] = (2 * r[1])
            val clipRect = target.worldClipRect
            val reflectedClipTop = -(clipRect.y - r[1]) + r[1]
            val reflectedClipBottom = -(clipRect.y + clipRect.height - r[1]) + r[1]
            val reflectedClipRect = Rectangle()
            reflectedClipRect.copyFrom(clipRect)
            reflectedClipRect.y = reflectedClipBottom
            reflectedClipRect.height = reflectedClipTop - reflectedClipBottom

            // matrix, stats and scale carry the flip, the mirrored clip and the reflection alpha
            // into this one renderObject call, and are reset right after so later drawing is
            // untouched.
            renderer.matrix = mirror
            renderer.stats = reflectedClipRect
            renderer.scale = reflection.alpha
            renderer.renderObject(target)
            renderer.matrix = null
            renderer.stats = null
            renderer.scale = 1f
        }
        renderer.clearInvalidated()
        rendering = false
        buffer.unbind()
    }

    override fun doDispose() {
        reflectionTexture?.dispose()
        landscapeBuffer?.release()
    }

    override fun doStageAdded() {
        val stage = checkNotNull(stage)
        val renderer = stage.renderer
        val textureManager = renderer.textureManager
        val width = renderer.getViewWidth()
        val height = renderer.getViewHeight()
        // Width and height are read now, but resizeBuffer re-reads the view size when the queued
        // block runs; the texture is created once and kept across later stage adds.
        renderer.postBeforeFrame {
            if (!isDisposed) {
                if (reflectionTexture == null) {
                    reflectionTexture = rs.lib.mp.pixi.Texture("landscape reflection", textureManager, width, height, 4, 28, 0)
                }
                resizeBuffer()
                ready = true
            }
        }
        renderer.frameEvent.listen(::onRendererResize)
        renderer.resizeEvent.listen(::onSurfaceDropped)
    }

    override fun doStageRemoved() {
        val stage = checkNotNull(stage)
        val renderer = stage.renderer
        renderer.frameEvent.unlisten(::onRendererResize)
        renderer.resizeEvent.unlisten(::onSurfaceDropped)
        if (pendingDispose && !isDisposed) {
            dispose()
        }
    }

    fun addReflection(reflection: Reflection) {
        reflections.add(reflection)
    }

    fun removeReflection(reflection: Reflection) {
        reflections.remove(reflection)
    }

    /**
     * Open so subclasses can override getOffset to move the mirror line away from the target's
     * pivot; alpha is handed to the renderer for each draw.
     */
    open class Reflection(dob: DisplayObject) {
        val target: DisplayObject = dob
        var alpha = 1f
        private var offsetValue = 0f

        open fun getOffset(): Float {
            return offsetValue
        }
    }
}
