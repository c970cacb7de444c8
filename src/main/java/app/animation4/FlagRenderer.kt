/*
 * Draws a flag as a 24 by 16 vertex cloth grid. The first render builds everything: shader,
 * triangle indices, texture coordinates, flat positions, the spring list and its rest lengths.
 * Each later render passes positions, normals and springs to FlagSimulator to advance by the
 * frame's elapsed time. It then hands the anchor and the interleaved vertex buffer to the
 * simulator's vertex update and draws the indexed triangles with depth testing. Wind strength
 * feeds every simulation step but picks the starting pose only at build time.
 */
package app.animation4

import android.opengl.GLES20
import app.core.FlagSimulator
import math.HalfFloat
import gl.particles.CommandBuffer
import gl.particles.ShaderProgram
import rs.lib.mp.pixi.GlDrawable
import rs.lib.mp.pixi.Texture

// Renders a cloth-simulated flag: builds the mesh and its spring layout, steps the
// wind-driven simulation and draws the flag with its shader.
@Suppress("NAME_SHADOWING", "UsePropertyAccessSyntax")
class FlagRenderer(private val texture: Texture) : GlDrawable() {

    /**
     * Anchor passed to each vertex update; setAnchor skips the update when the anchor is
     * unchanged.
     */
    private var anchorX = 0f
    private var anchorY = 0f

    private val vertexCount = w * h
    /**
     * Interleaved vertex buffer of 8 shorts per vertex, 3072 in all for 384 vertices; buildMesh
     * fills only the last two of each group.
     */
    private val triangleIndices = ShortArray(vertexCount * 8)
    /**
     * Two triangles per grid cell: 23 × 15 cells × 6 = 2070 indices, all below 384 so each fits in
     * a short.
     */
    private val indices = ShortArray((w - 1) * (h - 1) * 6)
    private val batch = CommandBuffer(4)

    private val basePositions = FloatArray(vertexCount * 3)
    private val restPositions = FloatArray(vertexCount * 3)

    private val normals = FloatArray(vertexCount * 3)
    private val normals2 = FloatArray(vertexCount * 3)

    private val simulatedPositions = FloatArray(vertexCount * 3)

    /**
     * 2722 springs stored as index pairs: 1418 between neighbours (368 horizontal, 360 vertical,
     * 690 diagonal) and 1304 spanning two cells (352, 336, 616); buildMesh checks the total.
     */
    private val springIndices = IntArray(2722 * 2)
    private val restLengths = FloatArray(springIndices.size / 2)

    /**
     * Wind strength; its sign and size pick one of the seven poses.
     */
    private var speed = 0f

    /**
     * Write cursor into springIndices, counting ints rather than springs.
     */
    private var frame = 0

    private val poseA = FloatArray(basePositions.size)
    private val poseB = FloatArray(basePositions.size)
    private val poseC = FloatArray(basePositions.size)
    private val poseD = FloatArray(basePositions.size)
    private val poseE = FloatArray(basePositions.size)
    private val poseF = FloatArray(basePositions.size)
    private val poseG = FloatArray(basePositions.size)

    private fun loadShader() {
        shader = renderer.shaderManager.acquire(renderer, "shaders/flag.glsl", setOf("SHADOW_FACTOR 0.8"))
    }

    /**
     * Runs from doRender only while the shader is still null, so in practice once.
     */
    private fun buildMesh() {
        loadShader()
        buildIndices()
        // Each vertex takes 8 shorts; the last two hold its half-float grid coordinates in 0..1.
        var i = 0
        var y = 0
        while (y < h) {
            var x = 0
            while (x < w) {
                // Skips the six leading shorts of each vertex.
                i += 6
                triangleIndices[i++] = HalfFloat.fromFloat(x / (w - 1).toFloat())
                triangleIndices[i++] = HalfFloat.fromFloat(y / (h - 1).toFloat())
                x++
            }
            y++
        }

        check(triangleIndices.size == i)
        run {
            var i = 0

            var y = 0
            while (y < h) {
                var x = 0
                while (x < w) {
                    // Grid spacing is 2 on both axes: x runs 0 to 46 (48/24) and y runs 0 to 30
                    // (32/16), all at z 0.
                    basePositions[i + 0] = x.toFloat() * 48 / w
                    basePositions[i + 1] = y.toFloat() * 32 / h
                    basePositions[i + 2] = 0f
                    restPositions[i + 0] = basePositions[i + 0]
                    restPositions[i + 1] = basePositions[i + 1]
                    restPositions[i + 2] = basePositions[i + 2]

                    normals[i + 0] = 0f
                    normals[i + 1] = 0f
                    normals[i + 2] = 0f


                    normals2[i + 0] = 0f
                    normals2[i + 1] = 0f
                    normals2[i + 2] = 0f
                    x++
                    i += 3
                }
                y++
            }
        }
        // Nothing else fills the wind poses, so each starts as the flat grid.
        for (pose in arrayOf(poseA, poseB, poseC, poseD, poseE, poseF, poseG)) basePositions.copyInto(pose)

        frame = 0

        // y still equals h after the texture-coordinate loop, so it is reset. This pass links each
        // vertex to its right and lower neighbours and adds both diagonals of each cell.
        y = 0
        while (y < h) {
            var x = 0
            while (x < w) {
                if (x < w - 1)
                    addSpring(y * w + x, y * w + x + 1)
                if (y < h - 1)
                    addSpring(y * w + x, (y + 1) * w + x)
                if (x < w - 1 && y < h - 1) {
                    addSpring(y * w + x, (y + 1) * w + x + 1)
                    addSpring(y * w + x + 1, (y + 1) * w + x)
                }
                x++
            }
            y++
        }

        // The same pattern again, two cells apart.
        y = 0
        while (y < h) {
            var x = 0
            while (x < w) {
                if (x < w - 2)
                    addSpring(y * w + x, y * w + x + 2)
                if (y < h - 2)
                    addSpring(y * w + x, (y + 2) * w + x)
                if (x < w - 2 && y < h - 2) {
                    addSpring(y * w + x, (y + 2) * w + x + 2)
                    addSpring(y * w + x + 2, (y + 2) * w + x)
                }
                x++
            }
            y++
        }

        check(springIndices.size == frame)


        // Rest lengths come from the flat grid: 2 for neighbours, about 2.83 for diagonals, and 4
        // and about 5.66 for the two-cell springs.
        for (i in 0..springIndices.size / 2 - 1) {
            val indexA = springIndices[i * 2 + 0] * 3
            val indexB = springIndices[i * 2 + 1] * 3

            val dx = basePositions[indexA + 0] - basePositions[indexB + 0]
            val dy = basePositions[indexA + 1] - basePositions[indexB + 1]
            val dz = basePositions[indexA + 2] - basePositions[indexB + 2]

            restLengths[i] = Math.sqrt((dx * dx + dy * dy + dz * dz).toDouble()).toFloat()
        }

        // Start from the prepared pose that matches the current wind strength.
        if (speed > 7.5f) {
            poseG.copyInto(restPositions)
            poseG.copyInto(basePositions)
        } else if (speed > 3f) {
            poseF.copyInto(restPositions)
            poseF.copyInto(basePositions)
        } else if (speed > 0f) {
            poseE.copyInto(restPositions)
            poseE.copyInto(basePositions)
        } else if (speed == 0f) {
            poseD.copyInto(restPositions)
            poseD.copyInto(basePositions)
        } else if (speed > -3f) {
            poseC.copyInto(restPositions)
            poseC.copyInto(basePositions)
        } else if (speed > -7.5f) {
            poseB.copyInto(restPositions)
            poseB.copyInto(basePositions)
        } else {
            // A NaN speed fails every comparison and also lands here.
            poseA.copyInto(restPositions)
            poseA.copyInto(basePositions)
        }
    }

    private fun addSpring(a: Int, b: Int) {
        springIndices[frame + 0] = a
        springIndices[frame + 1] = b
        frame += 2
    }

    /**
     * Each cell becomes top-left, top-right, bottom-right, then top-left, bottom-right,
     * bottom-left.
     */
    private fun buildIndices(): ShortArray {
        var i = 0

        var y = 0
        while (y < h - 1) {
            var x = 0
            while (x < w - 1) {
                indices[i++] = (y * w + x).toShort()
                indices[i++] = (y * w + x + 1).toShort()
                indices[i++] = ((y + 1) * w + x + 1).toShort()

                // The slot index is taken before i - 4 is read, so i - 4 names the cell's first
                // corner and i - 3 on the next line its third.
                indices[i++] = indices[i - 4]
                indices[i++] = indices[i - 3]
                indices[i++] = ((y + 1) * w + x).toShort()
                x++
            }
            y++
        }

        check(indices.size == i)
        return indices
    }

    private fun simulate(dt: Float) {
        FlagSimulator.getInstance().flagSimulate(dt, speed, basePositions, restPositions, simulatedPositions, normals, normals2, restLengths, springIndices)
    }

    private fun updateVertices() {
        FlagSimulator.getInstance().flagUpdateVertices(anchorX, anchorY, basePositions, simulatedPositions, triangleIndices)
    }

    /**
     * Takes the parent's composite transform as it is; with no parent the current one stays.
     */
    override fun updateColorTransform() {
        val parent = parent ?: return
        compositeColorTransform = parent.compositeColorTransform
    }

    override fun doRender(transform: FloatArray) {

        if (shader == null) buildMesh()
        // Until the texture exists nothing is simulated, so the flag does not move while waiting.
        if (!texture.isGlCreated) return
        texture.bind(0)
        // Milliseconds to seconds: a 16 ms frame gives dt 0.016.
        simulate(renderer.frameTimer.deltaMs * 0.001f)
        updateVertices()
        val shader = checkNotNull(shader)
        val batch = batch
        shader.bind()
        shader.setUniformMatrix4("uMVMatrix", transform, 1)
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        // Clearing depth first means only the flag's own surfaces occlude each other.
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT)

        // Entries 0 to 3 become uLight and 4 to 7 uCover; with no transform the light is white and
        // the cover zero.
        val ct = compositeColorTransform
        if (ct != null) {
            shader.setUniformVec4("uLight", floatArrayOf(ct[0], ct[1], ct[2], ct[3]), 1)
            shader.setUniformVec4("uCover", floatArrayOf(ct[4], ct[5], ct[6], ct[7]), 1)
        } else {
            shader.setUniformVec4("uLight", floatArrayOf(1f, 1f, 1f, 1f), 1)
            shader.setUniformVec4("uCover", floatArrayOf(0f, 0f, 0f, 0f), 1)
        }

        batch.draw(triangleIndices, indices, 4, indices.size)
        // Depth testing is switched off again for later drawables; blending stays disabled.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
    }

    override fun doInit() {

    }

    override fun doStageRemoved() {

    }

    fun setAnchor(x: Int, y: Int) {
        if (anchorX == x.toFloat() && anchorY == y.toFloat()) return
        anchorX = x.toFloat()
        anchorY = y.toFloat()
        updateVertices()
    }

    /**
     * Only stored: the next simulate uses it, but the starting pose chosen at build time is not
     * picked again.
     */
    fun setWindStrength(f: Float) {
        speed = f
    }

    companion object {
        private const val w = 24
        private const val h = 16
    }
}
