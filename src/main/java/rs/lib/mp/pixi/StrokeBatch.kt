/*
 * Turns a polyline into a band of quads, four vertices per segment, and draws it in one call per
 * render. Each render calls buildMesh, which first makes colors match points, optionally smooths
 * the line with cubic interpolation, and then writes interleaved half-float vertex data (position,
 * UV, color multiplier, color offset) into indices, which doRender passes to the CommandBuffer.
 * Corners are mitered by carrying a shift from one segment to the next. The shader is acquired in
 * doInit, so nothing is drawn until GL is initialized.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import gl.particles.Color4
import gl.particles.CommandBuffer
import gl.particles.GlUtils
import gl.particles.Vector2
import math.HalfFloat
import math.MathUtils
import common.ShaderDefines
import kotlin.Pair
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Renders stroked polylines in a single batch draw call.
 *
 * [points] — 2D positions of the polyline.
 * [colors] — per-point RGBA [Color4]; [colors].size must equal [points].size,
 *            otherwise it is replaced automatically with white.
 * [thickness] — stroke half-width.
 * [subdivisions] — number of interpolated sub-segments per input segment
 *                  (1 = no subdivision).
 */
class StrokeBatch(
    /** When true, texture UVs are used; when false the shader is built with the NOTEX define. */
    private val useTexture: Boolean = false,
) : GlDrawable() {

    companion object
    /**
     * Optional texture region; when set, each corner's unit stroke UV is passed through
     * transformUv, otherwise the 0..1 UVs are written as they are.
     */
    var mapper: TextureRegion? = null

    /**
     * Interleaved vertex data stored as half-float bits, 12 values per vertex and 48 per segment;
     * it is reallocated only when the segment count changes.
     */
    private var indices: ShortArray = ShortArray(0)
    private val mesh = CommandBuffer()
    /**
     * Read on every build, so a new array shows on the next render without any other call.
     */
    var points: Array<Vector2> = emptyArray()
    var colors: Array<Color4> = emptyArray()
    var thickness: Float = 1.0f
    var subdivisions: Int = 1

    init {
        color = 0x317EBA
        // Vertex layout, in the order buildMesh writes it: position (2), UV (2), color multiplier
        // (4), color offset (4), all half floats, 12 values per vertex.
        mesh.attributes.add(Pair(2, GlUtils.getHalfFloatType()))
        mesh.attributes.add(Pair(2, GlUtils.getHalfFloatType()))
        mesh.attributes.add(Pair(4, GlUtils.getHalfFloatType()))
        mesh.attributes.add(Pair(4, GlUtils.getHalfFloatType()))
    }

    /** The length of the line through [points], in the points' units. */
    fun getLength(): Float {
        var length = 0f
        // Sums straight distances between consecutive input points, ignoring subdivisions; the
        // result is 0 for fewer than two points.
        for (i in 1 until points.size) {
            val dx = points[i].x - points[i - 1].x
            val dy = points[i].y - points[i - 1].y
            length += kotlin.math.sqrt(dx * dx + dy * dy)
        }
        return length
    }

    // Keeps colors.size == points.size automatically
    private fun syncColors() {
        // The reset happens only at build time, so points and colors may be assigned in either
        // order as long as their sizes match when the next build runs; otherwise custom colors
        // become white.
        if (points.size != colors.size) {
            colors = Array(points.size) { Color4(1f, 1f, 1f, 1f) }
        }
    }

    private fun interpolatePoints(): Array<Vector2> {
        if(subdivisions<=1) {
            // Returns the points array itself, not a copy.
            return points
        }
        val sub = subdivisions
            // n points with sub subdivisions give (n - 1) * sub + 1 outputs; 3 points with sub 4
            // give 9.
            val out = Array((points.size - 1) * sub + 1) { Vector2() }
        var idx = 0
        for (i in 0 until points.size - 1) {
            // Neighbors are clamped at the ends, so the first and last segments reuse their end
            // point as the outer control point.
            val p0 = points[max(i - 1, 0)]
            val p1 = points[i]
            val p2 = points[i + 1]
            val p3 = points[min(i + 2, points.size - 1)]
            for (k in 0 until sub) {
                val t = k.toFloat() / sub.toFloat()
                out[idx++] = MathUtils.cubicInterpolate(p0, p1, p2, p3, t)
            }
        }
        // k stops before t = 1, so the final input point is appended here.
        out[idx] = points[points.size - 1]
        return out
    }

    private fun buildMesh() {
        // Fewer than two points yields no segment; indices is emptied so nothing is drawn.
        if (points.size < 2) {
            indices = ShortArray(0)
            return
        }
        syncColors()
        val interpolatedPoints = interpolatePoints()
        // Four vertices of 12 values per segment: 9 interpolated points give 8 * 48 = 384 entries.
        val newSize = ((interpolatedPoints.size - 1) * 12) * 4
        if (indices.size != newSize) {
            indices = ShortArray(newSize)
        }
        // Forward shift for the start corners of the current segment, taken from the previous
        // corner's miter; it is 0 for the first segment.
        var miterCoef = 0f
        val ct = requestColorTransform()


        // Object alpha scales only the multiplier's alpha; offsets are used as the color transform
        // gives them.
        val finalColorMul = Color4(ct[0], ct[1], ct[2], ct[3] * alpha)
        val finalColorOff = Color4(ct[4], ct[5], ct[6], ct[7])

        for (i in 0 until interpolatedPoints.size - 1) {
            val pp1 = interpolatedPoints[i]
            val pp2 = interpolatedPoints[i + 1]
            val d = (pp2 - pp1).normalized()
            // Perpendicular scaled by thickness: d = (1, 0) gives n = (0, -thickness).
            val n = Vector2(d[1], -d[0]) * thickness

            // Stroke UV: uv.x across thickness (0 on the -n side, 1 on the +n side), uv.y along the line (0 start, 1 end).

            // Corner: shift along the segment direction by the previous miter, then offset ±n from the centerline.
            val p1 = pp1 - n + d * miterCoef
            // uv.y is i / (count - 1), spread by point count and not by distance: 5 interpolated
            // points put segment 1 at 0.25..0.5.
            val u1 = Vector2(0.0f, i.toFloat() / (interpolatedPoints.size - 1))
            val u1mapped = mapper?.transformUv(u1) ?: u1
            var ii = (i)*12*4
            indices[ii++] = HalfFloat.fromFloat(p1.x)
            indices[ii++] = HalfFloat.fromFloat(p1.y)
            indices[ii++] = HalfFloat.fromFloat(u1mapped.x)
            indices[ii++] = HalfFloat.fromFloat(u1mapped.y)

            // Colors are indexed by the input point a sub-segment comes from: with subdivisions 4,
            // sub-segment 5 takes colors[1] at its start and colors[2] at its end.
            val ci1 = colors[i / subdivisions]
            val colorMul1 = finalColorMul.timesEach(ci1)
            indices[ii++] = HalfFloat.fromFloat(colorMul1.x)
            indices[ii++] = HalfFloat.fromFloat(colorMul1.y)
            indices[ii++] = HalfFloat.fromFloat(colorMul1.z)
            indices[ii++] = HalfFloat.fromFloat(colorMul1.w)

            indices[ii++] = HalfFloat.fromFloat(finalColorOff.x)
            indices[ii++] = HalfFloat.fromFloat(finalColorOff.y)
            indices[ii++] = HalfFloat.fromFloat(finalColorOff.z)
            indices[ii++] = HalfFloat.fromFloat(finalColorOff.w)

            val p2 = pp1 + n + d * miterCoef
            val u2 = Vector2(1.0f, i.toFloat() / (interpolatedPoints.size - 1))
            val u2mapped = mapper?.transformUv(u2) ?: u2
            indices[ii++] = HalfFloat.fromFloat(p2.x)
            indices[ii++] = HalfFloat.fromFloat(p2.y)
            indices[ii++] = HalfFloat.fromFloat(u2mapped.x)
            indices[ii++] = HalfFloat.fromFloat(u2mapped.y)

            indices[ii++] = HalfFloat.fromFloat(colorMul1.x)
            indices[ii++] = HalfFloat.fromFloat(colorMul1.y)
            indices[ii++] = HalfFloat.fromFloat(colorMul1.z)
            indices[ii++] = HalfFloat.fromFloat(colorMul1.w)

            indices[ii++] = HalfFloat.fromFloat(finalColorOff.x)
            indices[ii++] = HalfFloat.fromFloat(finalColorOff.y)
            indices[ii++] = HalfFloat.fromFloat(finalColorOff.z)
            indices[ii++] = HalfFloat.fromFloat(finalColorOff.w)

            var miterVec = Vector2()
            // The last segment has no following segment, so miterVec stays zero and its end
            // corners are not shifted.
            if (i < interpolatedPoints.size - 2) {
                val n1 = d
                val n2 = (interpolatedPoints[i + 2] - interpolatedPoints[i + 1]).normalized()
                val tangent = (n1 + n2).normalized()

                // Ratio of cross to dot product between the segment and the corner bisector, capped at 1.
                val miterTan = (d[0] * tangent[1] - d[1] * tangent[0]) /
                    max(d[0] * tangent[0] + d[1] * tangent[1], 1e-6f)

                // A right-angle turn, d = (1, 0) then (0, 1), gives tangent (0.707, 0.707), ratio
                // 1 and a shift equal to thickness; a straight continuation gives 0. The value
                // stays in miterCoef for the next segment's start corners.
                miterCoef = thickness * min(abs(miterTan), 1f)
                miterVec = d*miterCoef
            }

            // End corners are pulled back along d by the same amount that the next segment's start
            // corners are pushed forward.
            val p3 =
                pp2 - n - miterVec
            val u3 = Vector2(0.0f, (i + 1.0f) / (interpolatedPoints.size - 1))
            val u3mapped = mapper?.transformUv(u3) ?: u3
            indices[ii++] = HalfFloat.fromFloat(p3.x)
            indices[ii++] = HalfFloat.fromFloat(p3.y)
            indices[ii++] = HalfFloat.fromFloat(u3mapped.x)
            indices[ii++] = HalfFloat.fromFloat(u3mapped.y)

            val ci2 = colors[i / subdivisions + 1]
            val colorMul2 = finalColorMul.timesEach(ci2)
            indices[ii++] = HalfFloat.fromFloat(colorMul2.x)
            indices[ii++] = HalfFloat.fromFloat(colorMul2.y)
            indices[ii++] = HalfFloat.fromFloat(colorMul2.z)
            indices[ii++] = HalfFloat.fromFloat(colorMul2.w)

            indices[ii++] = HalfFloat.fromFloat(finalColorOff.x)
            indices[ii++] = HalfFloat.fromFloat(finalColorOff.y)
            indices[ii++] = HalfFloat.fromFloat(finalColorOff.z)
            indices[ii++] = HalfFloat.fromFloat(finalColorOff.w)

            val p4 =
                pp2 + n - miterVec
            val u4 = Vector2(1.0f, (i + 1.0f) / (interpolatedPoints.size - 1))
            val u4mapped = mapper?.transformUv(u4) ?: u4
            indices[ii++] = HalfFloat.fromFloat(p4.x)
            indices[ii++] = HalfFloat.fromFloat(p4.y)
            indices[ii++] = HalfFloat.fromFloat(u4mapped.x)
            indices[ii++] = HalfFloat.fromFloat(u4mapped.y)

            indices[ii++] = HalfFloat.fromFloat(colorMul2.x)
            indices[ii++] = HalfFloat.fromFloat(colorMul2.y)
            indices[ii++] = HalfFloat.fromFloat(colorMul2.z)
            indices[ii++] = HalfFloat.fromFloat(colorMul2.w)

            indices[ii++] = HalfFloat.fromFloat(finalColorOff.x)
            indices[ii++] = HalfFloat.fromFloat(finalColorOff.y)
            indices[ii++] = HalfFloat.fromFloat(finalColorOff.z)
            indices[ii++] = HalfFloat.fromFloat(finalColorOff.w)

        }
    }

    /**
     * The mesh is released only if GL was set up; base disposal runs in both cases.
     */
    override fun doDispose() {
        if (isGlInitialized) {
            mesh.dispose()
        }
        super.doDispose()
    }

    override fun doInit() {
        val defs = if (useTexture) ShaderDefines.textured() else ShaderDefines.withFlag("NOTEX")
        shader = renderer.shaderManager.acquire(
            renderer,
            "shaders/render_batch.glsl",
            defs
        )
        // Builds once here so the mesh has data before the first render, which rebuilds it anyway.
        buildMesh()
    }

    override fun doRender(transform: FloatArray) {
        if (!isGlInitialized) return
        // Rebuilt every frame, so changes to points, colors, thickness, subdivisions, mapper or
        // the color transform show without an explicit invalidation.
        buildMesh()

        if (indices.isEmpty()) return

        val shader = requireShader() 
        shader.bind()

        shader.setUniformMatrix4("uMVMatrix", transform, 1)


        // Standard alpha blending is enabled on each draw, because vertex alphas can be below 1.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        // The vertex count is the number of values divided by the 12 values per vertex.
        mesh.draw(indices, indices.size/12)
    }

    /** Remove all stored points and colors. */
    fun clearPoints() {
        // Both are emptied together; the next build then clears indices and doRender draws
        // nothing.
        points = emptyArray()
        colors = emptyArray()
    }
}
