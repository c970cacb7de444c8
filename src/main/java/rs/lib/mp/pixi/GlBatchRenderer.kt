/*
 * Draws the display tree onto the current GL surface and batches sprites and quads into shared
 * vertex arrays. renderFrame clears the screen and hands each visible stage child to drawNode.
 * drawNode sets up stencil masking, dispatches by node type and recurses into containers. drawQuad
 * and drawBitmap only append four vertices and remember the batch key: texture, blend mode,
 * textureId, premultiplied flag and clip rect. A changed key, a full batch or any direct GL
 * drawing calls flush first, and flush issues one indexed draw and resets the batch.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import math.HalfFloat
import kotlin.math.roundToInt
import app.core.Log2
import core.NativeBridge
import gl.particles.CommandBuffer
import gl.particles.GlUtils
import gl.particles.ShaderProgram
import gl.particles.Vector2
import gl.particles.Color4
import app.telemetry.CrashReporting

class GlBatchRenderer(
    private val renderer: MpPixiRenderer,
    private val nativeContext: NativeBridge,
) {
    companion object {
        // Quads per batch before a forced flush
        private const val MAX_QUADS = 2048
    }

    /**
     * Set only while a mask subtree is drawn; flush then picks the discard shader over the plain
     * or PMA one.
     */
    private var currentMask: DisplayObject? = null
    /**
     * Clip rect shared by all quads of the open batch; a quad with a different rect (by isSameAs)
     * forces a flush, and flush scissors to it when its area is positive.
     */
    private var batchClipRect: Rectangle? = null
    /**
     * Stays within 0..MAX_QUADS because both append paths flush when the batch is full.
     */
    private var quadsInBatch = 0
    /**
     * Two transformed floats (x, y) per vertex, four vertices per quad, so quad q starts at q * 8.
     */
    private val vertexData = FloatArray(MAX_QUADS * 4 * 2)
    /**
     * Ten shorts per vertex: shorts 0–3 hold the position float bits (filled in flush), 4–5 the
     * half-float UV, 6–7 the colour multiplier bytes, 8–9 the colour offset bytes.
     */
    private val attributeData = ShortArray(MAX_QUADS * 4 * 10)
    private val mesh = CommandBuffer()
    /**
     * Texture of the open batch, compared by identity in drawBitmap; drawQuad neither sets nor
     * checks it.
     */
    private var texture: rs.lib.mp.pixi.Texture? = null
    /**
     * -1 means no mode has been set yet, so the first quad never flushes on blend mode; flush
     * keeps the last value, as it does for textureId.
     */
    private var blendMode = -1
    private var textureId = -1

    /**
     * Draw calls of the previous frame, copied at the start of renderFrame.
     */
    var drawCallsPrevFrame = 0
        private set
    var quadsPrevFrame = 0
        private set
    var disposed = false
        private set

    private var plainShader: ShaderProgram? = null
    private var discardShader: ShaderProgram? = null
    private var pmaShader: ShaderProgram? = null
    /**
     * Set from TextureBitmap.isTextureLoaded(); in flush it selects the PMA shader and a GL_ONE
     * source factor, and flush clears it.
     */
    private var premultiplied = false
    private var quadCount = 0
    private var drawCallCount = 0
    private var cullingEnabled = true

    init {
        // The four attributes make a 20-byte vertex: two floats, two half floats and two groups of
        // four bytes, which is why attributeData has ten shorts per vertex.
        mesh.attributes.add(Pair(2, GlUtils.floatType))
        mesh.attributes.add(Pair(2, GlUtils.halfFloatType))
        mesh.attributes.add(Pair(4, GlUtils.byteType))
        mesh.attributes.add(Pair(4, GlUtils.byteType))
        mesh.setIndices(buildIndexBuffer())
    }

    /**
     * All three shader variants come from one GLSL source and differ only in the WITH_DISCARD and
     * PMA defines; the getters below cache each one after its first use.
     */
    private fun createShader(pma: Boolean, withDiscard: Boolean): ShaderProgram {
        val defines = mutableSetOf<String>()
        if (withDiscard) defines.add("WITH_DISCARD")
        if (pma) defines.add("PMA")
        return renderer.shaderManager.acquire(renderer, "shaders/render_batch.glsl", defines)
    }

    /**
     * Splits every quad into the triangles (v0, v1, v2) and (v0, v2, v3); quad 1 gives 4, 5, 6, 4,
     * 6, 7. The largest index, 8191, fits in a short.
     */
    private fun buildIndexBuffer(): ShortArray {
        val data = ShortArray(MAX_QUADS * 6)
        for (i in 0 until MAX_QUADS) {
            val off = (i * 6).toShort()
            val v = (i * 4).toShort()
            data[off + 0] = (v + 0).toShort()
            data[off + 1] = (v + 1).toShort()
            data[off + 2] = (v + 2).toShort()
            data[off + 3] = (v + 0).toShort()
            data[off + 4] = (v + 2).toShort()
            data[off + 5] = (v + 3).toShort()
        }
        return data
    }

    private fun drawDisplayObject(drawable: GlDrawable) {
        // The hit rect is moved by the drawable's own x and y before conversion to global space,
        // and the drawable is skipped when that rect lies wholly outside the view.
        var hitBox = drawable.hitRect
        if (cullingEnabled && hitBox != null && drawable.useCulling) {
            hitBox.x += drawable.x
            hitBox.y += drawable.y
            hitBox = drawable.rectLocalToGlobal(hitBox)
            val vw = renderer.getViewWidth().toFloat()
            val vh = renderer.getViewHeight().toFloat()
            if (hitBox.x > vw || hitBox.y > vh || hitBox.x + hitBox.width < 0.0f || hitBox.y + hitBox.height < 0.0f) return
        }
        // Quads batched earlier must reach the screen before this drawable issues its own GL
        // calls.
        flush()
        // The renderer's stats rect, when set, overrides the drawable's clip rect; with both null
        // checkNotNull throws.
        val clipRect = checkNotNull(renderer.stats ?: drawable.worldClipRect)
        val enableScissor = clipRect.area > 0.0f
        if (enableScissor) {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
            // GL scissor y counts from the bottom, so the view height comes from the projection's
            // y scale: m[5] = -0.0025 gives 800, and a rect at y 100 with height 50 gives scissor
            // y 650.
            val viewHeight = (-2.0 / renderer.projectionMatrix[5]).roundToInt()
            GLES20.glScissor(clipRect.x.toInt(), viewHeight - clipRect.y.toInt() - clipRect.height.toInt(), clipRect.width.toInt(), clipRect.height.toInt())
        }
        drawable.render(renderer, renderer.projectionMatrix)
        if (enableScissor) {
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        }
        drawCallCount++
    }

    private fun drawChildren(container: DisplayObjectContainer) {
        val list = container.children
        val count = list.size
        // The child count is read once; a hidden child's whole subtree is skipped.
        for (i in 0 until count) {
            val child = list[i]
            if (child.isWorldVisible) {
                drawNode(child)
            }
        }
    }

    private fun drawCustom(custom: Renderable) {
        flush()
        // Matrix and stats are cleared so the custom renderer draws without the outer transform
        // and clip override, then restored for the siblings that follow.
        val saved = renderer.matrix
        val savedStats = renderer.stats
        renderer.matrix = null
        renderer.stats = null
        custom.render(renderer)
        renderer.matrix = saved
        renderer.stats = savedStats
        drawCallCount++
    }

    private fun drawQuad(quad: QuadShape) {
        val clipRect = checkNotNull(renderer.stats ?: quad.worldClipRect)
        val mode = quad.frame
        val id = quad.frameMode
        // A full batch, a changed blend mode or frameMode, an open premultiplied bitmap batch or a
        // different clip rect each start a new batch.
        if (quadsInBatch >= MAX_QUADS) {
            flush()
        } else if (blendMode != -1 && blendMode != mode) {
            flush()
        } else if (textureId != id) {
            flush()
        } else if (premultiplied) {
            flush()
        } else {
            val prevClip = batchClipRect
            if (prevClip != null && !prevClip.isSameAs(clipRect)) flush()
        }
        // vertices holds four x, y pairs and colorOffsets sixteen RGBA values in 0..1, four per
        // corner.
        val vertices = quad.vertices!!
        val colors = quad.colorOffsets
        val worldTransform = quad.worldTransform
        val matrix = renderer.matrix
        val a: Float
        val b: Float
        val c: Float
        val d: Float
        val e: Float
        val f: Float
        // Folds the renderer's 2x3 affine matrix into the world transform so each corner needs one
        // multiply-add per axis; without a renderer matrix the world transform is used as is.
        if (matrix != null) {
            a = matrix[0] * worldTransform[0] + matrix[1] * worldTransform[3]
            b = matrix[0] * worldTransform[1] + matrix[1] * worldTransform[4]
            c = matrix[0] * worldTransform[2] + matrix[1] * worldTransform[5] + matrix[2]
            d = matrix[3] * worldTransform[0] + matrix[4] * worldTransform[3]
            e = matrix[3] * worldTransform[1] + matrix[4] * worldTransform[4]
            f = matrix[3] * worldTransform[2] + matrix[4] * worldTransform[5] + matrix[5]
        } else {
            a = worldTransform[0]
            b = worldTransform[1]
            c = worldTransform[2]
            d = worldTransform[3]
            e = worldTransform[4]
            f = worldTransform[5]
        }
        val alpha = quad.getWorldAlpha()
        // stride0 points at short 6 of the quad's first vertex, so the two zeros clear the
        // multiplier and the colour lands in the offset bytes.
        var stride0 = quadsInBatch * 10 * 4 + 4 + 2
        var strideV0 = quadsInBatch * 2 * 4
        vertexData[strideV0 + 0] = a * vertices[0] + b * vertices[1] + c
        vertexData[strideV0 + 1] = d * vertices[0] + e * vertices[1] + f
        var colorIndex = stride0 + 0
        attributeData[colorIndex++] = 0
        attributeData[colorIndex++] = 0
        // Two channels share one short, the first in the low byte: red 1.0 and green 0.5 give 255
        // | (127 shl 8) = 0x7FFF. Only the fourth channel is scaled by world alpha.
        attributeData[colorIndex++] = (((255f * colors[1]).toInt() shl 8 and 0xFF00) or (0xFF and (255f * colors[0]).toInt())).toShort()
        attributeData[colorIndex++] = (((colors[3] * alpha * 255f).toInt() shl 8 and 0xFF00) or (0xFF and (255f * colors[2]).toInt())).toShort()
        var stride1 = stride0 + 10
        strideV0 += 2
        vertexData[strideV0 + 0] = a * vertices[2] + b * vertices[3] + c
        vertexData[strideV0 + 1] = d * vertices[2] + e * vertices[3] + f
        colorIndex = stride1 + 0
        attributeData[colorIndex++] = 0
        attributeData[colorIndex++] = 0
        attributeData[colorIndex++] = (((255f * colors[5]).toInt() shl 8 and 0xFF00) or (0xFF and (255f * colors[4]).toInt())).toShort()
        attributeData[colorIndex++] = (((colors[7] * alpha * 255f).toInt() shl 8 and 0xFF00) or (0xFF and (255f * colors[6]).toInt())).toShort()
        var stride2 = stride1 + 10
        strideV0 += 2
        vertexData[strideV0 + 0] = a * vertices[4] + b * vertices[5] + c
        vertexData[strideV0 + 1] = d * vertices[4] + e * vertices[5] + f
        colorIndex = stride2 + 0
        attributeData[colorIndex++] = 0
        attributeData[colorIndex++] = 0
        attributeData[colorIndex++] = (((255f * colors[9]).toInt() shl 8 and 0xFF00) or (0xFF and (255f * colors[8]).toInt())).toShort()
        attributeData[colorIndex++] = (((colors[11] * alpha * 255f).toInt() shl 8 and 0xFF00) or (0xFF and (255f * colors[10]).toInt())).toShort()
        var stride3 = stride2 + 10
        strideV0 += 2
        vertexData[strideV0 + 0] = a * vertices[6] + b * vertices[7] + c
        vertexData[strideV0 + 1] = d * vertices[6] + e * vertices[7] + f
        colorIndex = stride3 + 0
        attributeData[colorIndex++] = 0
        attributeData[colorIndex++] = 0
        attributeData[colorIndex++] = (((255f * colors[13]).toInt() shl 8 and 0xFF00) or (0xFF and (255f * colors[12]).toInt())).toShort()
        attributeData[colorIndex++] = (((colors[15] * alpha * 255f).toInt() shl 8 and 0xFF00) or (0xFF and (255f * colors[14]).toInt())).toShort()
        blendMode = mode
        batchClipRect = clipRect
        textureId = id
        quadsInBatch++
        quadCount++
    }

    private fun drawBitmap(textureBitmap: TextureBitmap) {
        // Culls on the bitmap's own width and height taken to global coordinates.
        if (cullingEnabled) {
            val cullRect = Rectangle(0.0f, 0.0f, textureBitmap.width, textureBitmap.height)
            textureBitmap.rectLocalToGlobal(cullRect, cullRect)
            val vw = renderer.getViewWidth().toFloat()
            val vh = renderer.getViewHeight().toFloat()
            if (cullRect.x > vw || cullRect.y > vh || cullRect.x + cullRect.width < 0.0f || cullRect.y + cullRect.height < 0.0f) return
        }
        val textureRef = checkNotNull(textureBitmap.textureRef)
        val frame = textureRef.frame
        val mode = textureBitmap.frameMode
        val clipRect = renderer.stats ?: textureBitmap.worldClipRect ?: throw IllegalStateException("Required value was null.")
        val texture = textureRef.texture
        val blendMode = textureBitmap.frame
        val isTextureLoaded = textureBitmap.isTextureLoaded()
        val prevClip = batchClipRect
        if (quadsInBatch >= MAX_QUADS) {
            flush()
        } else if (this.texture != null && this.texture !== texture) {
            flush()
        } else if (this.blendMode != -1 && this.blendMode != blendMode || textureId != mode || premultiplied != isTextureLoaded || prevClip != null && !prevClip.isSameAs(clipRect)) {
            flush()
        }
        val vertices = textureBitmap.vertices
        // Without explicit vertices the frame size gives the corners top-left, top-right,
        // bottom-right, bottom-left, the order the UV table below expects.
        val points = if (vertices != null) {
            arrayOf(
                Vector2(vertices[0], vertices[1]),
                Vector2(vertices[2], vertices[3]),
                Vector2(vertices[4], vertices[5]),
                Vector2(vertices[6], vertices[7])
            )
        } else {
            arrayOf(
                Vector2(0.0f, 0.0f),
                Vector2(frame.width, 0.0f),
                Vector2(frame.width, frame.height),
                Vector2(0.0f, frame.height)
            )
        }
        // UVs are the frame divided by the texture size: a 64 by 32 frame at (64, 32) on a 256 by
        // 128 texture gives (0.25, 0.25, 0.5, 0.5); an unloaded texture flips the v values to 0.75
        // and 0.5.
        val scaleX = 1.0f / texture.width
        val scaleY = 1.0f / texture.height
        val uv = Color4(frame.x * scaleX, frame.y * scaleY, scaleX * (frame.x + frame.width), (frame.y + frame.height) * scaleY)
        if (!texture.loaded) {
            uv.y = 1.0f - uv.y
            uv.w = 1.0f - uv.w
        }
        val uvData = shortArrayOf(
            HalfFloat.toHalf(uv.x),
            HalfFloat.toHalf(uv.y),
            HalfFloat.toHalf(uv.z),
            HalfFloat.toHalf(uv.w)
        )
        val worldTransform = textureBitmap.worldTransform
        // Here x' = a*x + c*y + e and y' = b*x + d*y + f; only the linear terms are divided by the
        // texture ratio, so with ratio 2 a point 100 units out lands 50 units out.
        val v = texture.ratio
        val matrix = renderer.matrix
        var a = worldTransform[0]
        var b = worldTransform[3]
        var c = worldTransform[1]
        var d = worldTransform[4]
        var e = worldTransform[2]
        var f = worldTransform[5]
        if (matrix != null) {
            a = (matrix[0] * worldTransform[0] + matrix[1] * worldTransform[3]) / v
            b = (matrix[3] * worldTransform[0] + matrix[4] * worldTransform[3]) / v
            c = (matrix[0] * worldTransform[1] + matrix[1] * worldTransform[4]) / v
            d = (matrix[3] * worldTransform[1] + matrix[4] * worldTransform[4]) / v
            e = matrix[0] * worldTransform[2] + matrix[1] * worldTransform[5] + matrix[2]
            f = matrix[3] * worldTransform[2] + matrix[4] * worldTransform[5] + matrix[5]
        } else {
            a /= v
            b /= v
            c /= v
            d /= v
        }
        // strideV points at the UV short of the quad's first vertex; the guard below stores crash
        // keys about the sprite and its parent and then throws.
        var strideV = quadsInBatch * 10 * 4 + 4
        var strideP = quadsInBatch * 2 * 4
        if (quadsInBatch > 50000 || strideV > 100000) {
            CrashReporting.setIntKey("vIndex", strideV)
            CrashReporting.setIntKey("quadCount", quadsInBatch)
            CrashReporting.setStringKey("sprite.name", textureBitmap.name)
            CrashReporting.setStringKey("sprite", textureBitmap.toString())
            CrashReporting.setStringKey("parent.name", checkNotNull(textureBitmap.parent).name)
            CrashReporting.setStringKey("parent", textureBitmap.parent.toString())
            throw IllegalStateException("Too much to render")
        }
        val colorMultipliers = textureBitmap.colorMultipliers
        val colorOffsets = textureBitmap.colorOffsets
        // The renderer scale reaches only the multiplier's fourth channel, not the offset.
        val alpha = textureBitmap.getWorldAlpha() * renderer.scale
        // Index pairs into uvData (u0, v0, u1, v1): corner 0 takes (u0, v0), 1 (u1, v0), 2 (u1,
        // v1), 3 (u0, v1).
        val vi = intArrayOf(0, 1, 2, 1, 2, 3, 0, 3)
        for (i in 0 until 4) {
            val x = points[i].values[0]
            val y = points[i].values[1]
            vertexData[strideP++] = a * x + c * y + e
            vertexData[strideP++] = b * x + d * y + f
            var colorIndex = strideV
            attributeData[colorIndex++] = uvData[vi[i * 2]]
            attributeData[colorIndex++] = uvData[vi[i * 2 + 1]]
            attributeData[colorIndex++] = (((255f * colorMultipliers[i * 4 + 1]).toInt() shl 8 and 0xFF00) or (0xFF and (255f * colorMultipliers[i * 4]).toInt())).toShort()
            attributeData[colorIndex++] = (((colorMultipliers[i * 4 + 3] * alpha * 255f).toInt() shl 8 and 0xFF00) or (0xFF and (255f * colorMultipliers[i * 4 + 2]).toInt())).toShort()
            attributeData[colorIndex++] = (((255f * colorOffsets[i * 4 + 1]).toInt() shl 8 and 0xFF00) or (0xFF and (255f * colorOffsets[i * 4]).toInt())).toShort()
            attributeData[colorIndex++] = (((255f * colorOffsets[i * 4 + 3]).toInt() shl 8 and 0xFF00) or (0xFF and (255f * colorOffsets[i * 4 + 2]).toInt())).toShort()
            strideV += 10
        }
        this.texture = texture
        this.blendMode = blendMode
        textureId = mode
        batchClipRect = clipRect
        premultiplied = isTextureLoaded
        quadsInBatch++
        quadCount++
    }

    private fun getPlainShader(): ShaderProgram {
        if (plainShader == null) plainShader = createShader(false, false)
        return plainShader!!
    }

    private fun getPmaShader(): ShaderProgram {
        if (pmaShader == null) pmaShader = createShader(true, false)
        return pmaShader!!
    }

    private fun getDiscardShader(): ShaderProgram {
        if (discardShader == null) discardShader = createShader(false, true)
        return discardShader!!
    }

    fun dispose() {
        disposed = true
    }

    fun flush() {
        if (quadsInBatch == 0) return
        // When the texture's GL object does not exist yet, the whole batch is dropped without a
        // draw call.
        if (texture != null) {
            if (!texture!!.isGlCreated) {
                quadsInBatch = 0
                texture = null
                batchClipRect = null
                return
            }
            texture!!.bind(0)
        }
        drawCallCount++
        GLES20.glEnable(GLES20.GL_BLEND)
        // As GL enums 770 is GL_SRC_ALPHA, 771 GL_ONE_MINUS_SRC_ALPHA and 1 GL_ONE: mode 0 is
        // alpha blending, with a GL_ONE source factor for premultiplied batches and a separate
        // GL_ONE alpha factor while the renderer is invalidated; any other mode is additive.
        if (blendMode == 0) {
            if (renderer.isInvalidated()) {
                GLES20.glBlendFuncSeparate(770, 771, 1, 771)
            } else {
                val mode = if (premultiplied) 1 else 770
                GLES20.glBlendFunc(mode, 771)
            }
        } else {
            GLES20.glBlendFunc(770, 1)
        }
        val scissor = batchClipRect
        if (scissor != null && scissor.area > 0.0f) {
            val viewHeight = (-2.0 / renderer.projectionMatrix[5]).roundToInt()
            val sx = scissor.x.toInt()
            val sy = scissor.y.toInt()
            val sw = scissor.width.toInt()
            val sh = scissor.height.toInt()
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
            val scissorY = viewHeight - sy - sh
            GLES20.glScissor(sx, scissorY, sw, sh)
        }
        val shader = if (currentMask != null) getDiscardShader() else if (premultiplied) getPmaShader() else getPlainShader()
        shader.bind()
        shader.setUniformMatrix4ByIndex(0, renderer.projectionMatrix, 1)
        // Pack each vertex position as raw float bits into the interleaved short buffer
        var i = 0
        // Each position float is split into low and high 16 bits at shorts 0–3 of its vertex, so
        // vertex 3 writes shorts 30–33.
        while (i < (quadsInBatch * 4)) {
            val x = java.lang.Float.floatToRawIntBits(vertexData[i * 2])
            val y = java.lang.Float.floatToRawIntBits(vertexData[i * 2 + 1])
            val pIndex = i * 10
            attributeData[pIndex + 0] = (0xFFFF and x).toShort()
            attributeData[pIndex + 1] = (x shr 16).toShort()
            attributeData[pIndex + 2] = (0xFFFF and y).toShort()
            attributeData[pIndex + 3] = (y shr 16).toShort()
            i++
        }
        // Uses quadsInBatch * 6 indices of the prebuilt index buffer over quadsInBatch * 40 shorts
        // of vertex data.
        mesh.draw(attributeData, null, 4, quadsInBatch * 6, quadsInBatch * 10 * 4)
        if (scissor != null && scissor.area > 0.0f) {
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        }
        quadsInBatch = 0
        texture = null
        batchClipRect = null
        premultiplied = false
    }

    fun renderFrame() {
        val stage = checkNotNull(renderer.stage)
        quadCount = 0
        val clearColor = stage.backgroundColorRgb
        GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], 1.0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        // drawCallCount still holds the previous frame's total, final flush included, so it is
        // published before the reset.
        drawCallsPrevFrame = drawCallCount
        drawCallCount = 0
        val list = stage.children
        val size = list.size
        var i = 0
        while (i < size) {
            val child = list[i]
            if (child.isWorldVisible) drawNode(child)
            i++
        }
        // Draws the last open batch; without it the end of the frame would be missing.
        flush()
        renderer.setRenderCount(renderer.getRenderCount() + 1)
        quadsPrevFrame = quadCount
        quadCount = 0
    }

    fun drawNode(node: DisplayObject) {
        var mask = node.mask
        // With only alpha writes on and GL_INCR as the pass op, every fragment the mask draws
        // raises its stencil value above 0.
        if (mask != null) {
            flush()
            GLES20.glClear(GLES20.GL_STENCIL_BUFFER_BIT)
            GLES20.glColorMask(false, false, false, true)
            GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_INCR)
            GLES20.glStencilFunc(GLES20.GL_ALWAYS, 0, 0)
            GLES20.glEnable(GLES20.GL_STENCIL_TEST)
            currentMask = mask
            getDiscardShader().bind()
            drawNode(mask)
            flush()
            currentMask = null
            GLES20.glColorMask(true, true, true, true)
            // From here a fragment passes only where its stencil value exceeds 0, that is, where
            // the mask drew.
            GLES20.glStencilFunc(GLES20.GL_LESS, 0, -1)
            val glError = GLES20.glGetError()
            if (glError != 0) {
                Log2.log("Error: ${GLES20.glGetString(glError)}")
            }
        }
        // A node takes at most one of the three draw paths, then custom rendering or child
        // recursion, so a container that is also a QuadShape draws itself and its children.
        if (node is QuadShape) drawQuad(node)
        else if (node is TextureBitmap) drawBitmap(node)
        else if (node is GlDrawable) drawDisplayObject(node)
        if (node is Renderable) drawCustom(node)
        else if (node is DisplayObjectContainer) drawChildren(node)
        // Flushes the node's batched quads while the stencil test is still on, so the mask clips
        // them.
        if (mask != null) {
            flush()
            GLES20.glDisable(GLES20.GL_STENCIL_TEST)
        }
        if (mask != null) {
            currentMask = null
            flush()
        }
    }
}
