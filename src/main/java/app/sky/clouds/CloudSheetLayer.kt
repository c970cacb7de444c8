/*
 * Draws a cloud sheet as four horizontal strips that share one texture, sampled through two
 * scrolling UV sets whose offsets come from two TextureScroller instances. resize stores the view
 * size and requests validation, doValidate runs rebuildGeometry to fill the shared vertex and
 * index arrays, and doRender scrolls both layers by the clock and draws the mesh with the cover
 * shader. The vertex colors come from the cover gradient at five ratios down the sheet. fadeIn and
 * fadeOut only update the color uniforms that doRender sends. doRender draws nothing until
 * geometry has been built once and the texture exists on the GPU.
 */
package app.sky.clouds

import android.opengl.GLES20
import app.core.Clock
import app.core.DebugFlags
import color.AlphaColor
import color.ColorTransform
import gl.particles.CommandBuffer
import gl.particles.GlUtils
import gl.particles.Vector2
import app.gradient.GradientUtil
import kotlin.math.floor
import rs.lib.mp.pixi.Texture

/**
 * Cloud sheet drawn from one texture scrolled as two layers,
 * rendered with the `double_bitmap_cloud_sheet` shader.
 *
 * @param texture cloud sheet texture.
 */
class CloudSheetLayer(
    private val texture: Texture,
) : AbstractCloudSheet() {
    companion object

    /**
     * Stays false until the first rebuildGeometry, so doRender returns early before any geometry
     * exists.
     */
    private var geometryReady = false
    private lateinit var vertexBuffer: FloatArray
    private lateinit var indexBuffer: ShortArray
    /**
     * Last scaled time fed to the scrollers; while paused, doRender reuses it so both layers hold
     * still.
     */
    private var lastTimeMs: Long = 0
    private var viewWidth: Int = 0
    private var viewHeight: Int = 0

    // 4 strips of 4 vertices, 11 floats each
    private val vertices = FloatArray(176)
    private val indices = ShortArray(4 * 6)
    /**
     * RGBA floats set by fadeIn and sent as uBackground; with the default values, uData starts as
     * 0.3 per color channel and 0 alpha.
     */
    private val backgroundColor = floatArrayOf(0.5f, 0.5f, 0.5f, 0f)
    private val dataColor = floatArrayOf(0.8f, 0.8f, 0.8f, 0f)
    private val mesh = CommandBuffer()
    /**
     * Set by fadeOut and applied only to the alpha of uData.
     */
    private var opacity = 1f
    private val tmpColor = AlphaColor()
    /**
     * Index 0 feeds uLayer0 and index 1 feeds uLayer1; animate and resize address them by the same
     * index.
     */
    private val layers = Array(2) { TextureScroller() }

    init {
        // Attribute sizes 3 + 2 + 2 + 4 add up to the 11-float vertex written by rebuildGeometry
        // and updateColors.
        mesh.getAttributes().add(Pair(3, GlUtils.getFloatType()))
        mesh.getAttributes().add(Pair(2, GlUtils.getFloatType()))
        mesh.getAttributes().add(Pair(2, GlUtils.getFloatType()))
        mesh.getAttributes().add(Pair(4, GlUtils.getFloatType()))
        val textureWidth = texture.width
        val textureHeight = texture.height
        layers[0].setTextureSize(textureWidth, textureHeight)
        layers[1].setTextureSize(textureWidth, textureHeight)
        // Default drift: layer 0 moves slowly one way, and layer 1 moves six times faster in the
        // opposite direction at twice the angle.
        animate(layers = 0, speed = 7.5f, angle = 0.8870979f)
        animate(layers = 1, speed = -45f, angle = -1.7741958f)
    }

    /**
     * Rewrites only the color floats, using the same gradient ratios as rebuildGeometry, and
     * leaves positions and UVs as they are.
     */
    private fun updateColors() {
        GradientUtil.getLinearAlphaColor(cpa = _coverGradient, ratio = 0f, out = tmpColor)
        // vertex color starts at float 7 of each 11-float vertex
        var i = 0
        var k = 0
        // Each pass covers one strip of four vertices: the top pair sits at offsets i+7 and i+18
        // and the bottom pair 22 floats later, so i moves 44 floats per strip.
        while (k < 4) {
            this.writeColor(tmpColor, vertices, i + 7)
            this.writeColor(tmpColor, vertices, i + 7 + 11)
            i += 2 * 11

            k++
            GradientUtil.getLinearAlphaColor(cpa = _coverGradient, ratio = floor((k * 255f / 4f).toDouble()).toFloat(), out = tmpColor)

            this.writeColor(tmpColor, vertices, i + 7)
            this.writeColor(tmpColor, vertices, i + 7 + 11)
            i += 2 * 11
        }
    }

    /**
     * Writes premultiplied RGBA into four consecutive floats of dst.
     */
    private fun writeColor(
        color: AlphaColor?,
        dst: FloatArray,
        dstOffset: Int,
    ) {
        // A missing color becomes opaque black.
        if (color == null) {
            dst[dstOffset + 0] = 0f
            dst[dstOffset + 1] = 0f
            dst[dstOffset + 2] = 0f
            dst[dstOffset + 3] = 1f
            return
        }
        val c = color.color
        val a = color.alpha
        // Channels come from the packed 0xRRGGBB int scaled by alpha, e.g. 0xFF8000 at alpha 0.5
        // gives 0.5, about 0.251, 0 and 0.5.
        dst[dstOffset + 0] = ((c shr 16) and 0xff) * a / 255f
        dst[dstOffset + 1] = ((c shr 8) and 0xff) * a / 255f
        dst[dstOffset + 2] = (c and 0xff) * a / 255f
        dst[dstOffset + 3] = a
    }

    /**
     * Fills all 16 vertices and 24 indices for the current view size; each strip is dy tall and
     * spans the full width, with z fixed at 1.
     */
    private fun rebuildGeometry() {
        val width = viewWidth.toFloat()
        val height = viewHeight.toFloat()
        val gradientParts = 4f
        val dy = height / gradientParts
        var du = width / texture.width
        var dv = height / texture.height / gradientParts
        // In landscape the UVs are turned sideways: u advances across strips and v spans the
        // width, e.g. a 1000x500 view on a 512x512 texture gives du ≈ 0.244 per strip and dv ≈
        // 1.953.
        if (width >= height) {
            du = height / texture.width / gradientParts
            dv = width / texture.height
        }
        // Strip count; it must agree with the 176-float vertex array and the 24-entry index array.
        val n = 4
        // floats per vertex: position (3), uv (2), second uv (2), color (4)
        val vlen = 11
        val vs = vertices
        val startPoint = Vector2(0f, 0f)
        val endPoint = Vector2(0f, 0f)
        val endPoint2 = Vector2(0f, 0f)
        val startPoint2 = Vector2(0f, 0f)
        GradientUtil.getLinearAlphaColor(cpa = _coverGradient, ratio = 0f, out = tmpColor)
        var u0 = 0f
        var v0 = 0f
        var y = 0f
        var i = 0
        run {
            var idx2 = 0
            while (idx2 < n) {
                // Portrait case, e.g. a 500x1000 view on a 512x512 texture: du ≈ 0.977 for every
                // strip, while v grows by about 0.488 per strip.
                if (width < height) {
                    startPoint.components[0] = u0
                    startPoint.components[1] = v0
                    val u1 = u0 + du
                    endPoint.components[0] = u1
                    endPoint.components[1] = v0
                    v0 += dv
                    endPoint2.components[0] = u1
                    endPoint2.components[1] = v0
                    startPoint2.components[0] = u0
                    startPoint2.components[1] = v0
                } else {
                    // v0 is never advanced in this branch, so every strip samples v from dv down
                    // to 0.
                    startPoint.components[0] = u0
                    startPoint.components[1] = dv
                    endPoint.components[0] = u0
                    endPoint.components[1] = v0
                    u0 += du
                    endPoint2.components[0] = u0
                    endPoint2.components[1] = v0
                    startPoint2.components[0] = u0
                    startPoint2.components[1] = dv
                }
                val tl = vs
                // the second uv pair is written in reverse strip order
                var idx = (n - idx2 - 1) * 4 * vlen
                run {
                    // vertex 0
                    tl[i + 0] = 0f
                    // Positions are floored to whole pixels; vertices 0 and 1 sit on the strip's
                    // top edge and vertices 2 and 3 on its bottom edge.
                    tl[i + 1] = floor(y.toDouble()).toFloat()
                    tl[i + 2] = 1f
                    tl[i + 3] = startPoint.components[0]
                    tl[i + 4] = startPoint.components[1]
                    tl[idx + 5] = endPoint2.components[0]
                    tl[idx + 6] = endPoint2.components[1]
                }

                // write color
                writeColor(tmpColor, tl, i + 7)
                i += vlen
                idx += vlen

                run {
                    // vertex 1
                    tl[i + 0] = 0f + width
                    tl[i + 1] = floor(y.toDouble()).toFloat()
                    tl[i + 2] = 1f
                    tl[i + 3] = endPoint.components[0]
                    tl[i + 4] = endPoint.components[1]
                    tl[idx + 5] = startPoint2.components[0]
                    tl[idx + 6] = startPoint2.components[1]
                }

                // write color
                var color = tmpColor

                writeColor(color, tl, i + 7)
                i += vlen
                idx += vlen

                y += dy
                idx2++
                GradientUtil.getLinearAlphaColor(cpa = _coverGradient, ratio = floor((idx2 * 255f / gradientParts).toDouble()).toFloat(), out = tmpColor)

                run {
                    // vertex 2
                    tl[i + 0] = 0f + width
                    tl[i + 1] = floor(y.toDouble()).toFloat()
                    tl[i + 2] = 1f
                    tl[i + 3] = endPoint2.components[0]
                    tl[i + 4] = endPoint2.components[1]
                    tl[idx + 5] = startPoint.components[0]
                    tl[idx + 6] = startPoint.components[1]
                }

                // write color
                color = tmpColor

                writeColor(color, tl, i + 7)
                i += vlen
                idx += vlen

                run {
                    // vertex 3
                    tl[i + 0] = 0f
                    tl[i + 1] = floor(y.toDouble()).toFloat()
                    tl[i + 2] = 1f
                    tl[i + 3] = startPoint2.components[0]
                    tl[i + 4] = startPoint2.components[1]
                    tl[idx + 5] = endPoint.components[0]
                    tl[idx + 6] = endPoint.components[1]
                }

                // write color
                color = tmpColor

                writeColor(color, tl, i + 7)
                i += vlen
            }
        }

        // build indices
        i = 0
        var vx = 0
        // Two triangles per strip, (0,1,2) and (2,3,0), offset by 4 vertices each time; the
        // largest index is 15.
        for (i2 in 0..<n) {
            indices[i + 0] = (vx + 0).toShort()
            indices[i + 1] = (vx + 1).toShort()
            indices[i + 2] = (vx + 2).toShort()
            indices[i + 3] = (vx + 2).toShort()
            indices[i + 4] = (vx + 3).toShort()
            indices[i + 5] = (vx + 0).toShort()
            i += 6
            vx += 4
        }
        // Both buffers are the same arrays as vertices and indices, so later updateColors writes
        // reach the mesh without another rebuild.
        indexBuffer = indices
        vertexBuffer = vs
        geometryReady = true
    }

    override fun doDispose() {
        // Mesh GL resources are released only when GL was initialized.
        if (this.isGlInitialized) {
            mesh.dispose()
        }
        this.isEnabled = false
        super.doDispose()
    }

    override fun doInit() {
        // Requests validation so that geometry gets built for the sizes set through resize.
        shader = this.renderer.shaderManager.acquire(this.renderer, "shaders/double_bitmap_cloud_sheet.glsl", setOf("COVER"))
        this.requestValidation()
    }

    override fun doRender(transform: FloatArray) {
        if (!geometryReady) return
        if (!texture.isGlCreated) return
        texture.bind(0)
        // DebugFlags.scale divides wall time, so a larger value slows the scroll.
        var timeMs = (Clock.currentTimeMs().toDouble() / DebugFlags.scale).toLong()
        // Paused: the previous time is kept, so advanceOffset receives the same value as last
        // frame.
        if (!this.isPlay) timeMs = lastTimeMs
        lastTimeMs = timeMs

        layers[0].advanceOffset(timeMs)
        layers[1].advanceOffset(timeMs)
        val program = checkNotNull(shader)
        program.bind()
        program.setUniformMatrix4("uMVMatrix", transform, 1)
        val l0 = layers[0].getUvOffset()
        program.setUniformVec4("uLayer0", floatArrayOf(l0[0], l0[1], l0[2], l0[3]), 1)
        val l1 = layers[1].getUvOffset()
        program.setUniformVec4("uLayer1", floatArrayOf(l1[0], l1[1], l1[2], l1[3]), 1)
        // Sends the difference between data and background colors, e.g. 0.8 minus 0.5 gives 0.3
        // per channel; only the alpha difference is scaled by opacity.
        program.setUniformVec4(
            "uData",
            floatArrayOf(
                dataColor[0] - backgroundColor[0],
                dataColor[1] - backgroundColor[1],
                dataColor[2] - backgroundColor[2],
                (dataColor[3] - backgroundColor[3]) * opacity,
            ),
            1,
        )
        program.setUniformVec4("uBackground", backgroundColor, 1)
        // Standard non-premultiplied alpha blending is enabled before the draw.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        mesh.draw(vertexBuffer, indexBuffer, 4)

    }

    override fun doValidate() {
        // While disabled or hidden, nothing is rebuilt; a later validation after resize does the
        // rebuild.
        if (!this.isEnabled || !this.isVisible) return
        rebuildGeometry()
        // Colors are rewritten only on the first validation that gets this far, which then turns
        // validationEnabled on.
        if (!this.validationEnabled) {
            this.validationEnabled = true
            updateColors()
        }
    }

    override fun fadeIn(
        color: Int,
        alpha: Float,
    ) {
        // Background color uniform, with alpha taken from the caller.
        ColorTransform.setRgba(v = backgroundColor, color = color, alpha = alpha)
    }

    override fun fadeOut(
        color: Int,
        alpha: Float,
    ) {

        // The data color is stored with full alpha, and the requested alpha goes to opacity
        // instead.
        ColorTransform.setRgba(v = dataColor, color = color, alpha = 1f)
        opacity = alpha
    }

    override fun animate(
        layers: Int,
        speed: Float,
        angle: Float,
    ) {
        // layers is an index; a value other than 0 or 1 throws.
        this.layers[layers].setBaseSpeed(speed, angle)
    }

    override fun resize(
        width: Int,
        height: Int,
    ) {
        // An unchanged size returns early, so no revalidation or rebuild happens.
        if (viewWidth == width && viewHeight == height) {
            return
        }
        viewWidth = width
        viewHeight = height
        layers[0].setViewport(width, height)
        layers[1].setViewport(width, height)
        // Rebuilding is deferred to validation; rebuildGeometry reads the viewWidth and viewHeight
        // stored above.
        requestValidation()
    }

}
