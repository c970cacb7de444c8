/*
 * Draws a quad through the circle shader, with square corners at plus and minus the angle value,
 * tinted by the color transform and the world alpha. setAngle and setBaseAngle keep angleOffset as
 * the difference between the two. doInit must build the mesh before doRender uploads the position
 * and size uniforms.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import gl.particles.CommandBuffer
import gl.particles.GlUtils
import math.HalfFloat

class CircleShape: GlDrawable() {
	companion object

	private var angleValue = 0f
	private var angleOffset = 0f
	private val vertices = ShortArray(8)
	private val indices = shortArrayOf(0, 1, 2, 0, 2, 3)
	private val mesh = CommandBuffer()
	/**
	 * NaN means no base angle has been set, and updateAngleOffset then gives an offset of 0.
	 */
	private var baseAngle = Float.NaN

	init {
		color = 0xFFFFFF
		mesh.getAttributes().add(Pair(2, GlUtils.getHalfFloatType()))
	}

	private fun updateAngleOffset() {
		angleOffset = when (baseAngle.isNaN()) {
			true -> 0f
			else -> angleValue - baseAngle
		}
	}

	private fun updateVertices() {
		val half = HalfFloat.fromFloat(angleValue)
		val negHalf = HalfFloat.fromFloat(-angleValue)
		val v = vertices
		// Corners go (-a,-a), (a,-a), (a,a), (-a,a). Indices 0,1,2 and 0,2,3 split them into two
		// triangles, so an angle of 5 spans -5 to 5.
		v[0] = negHalf
		v[1] = negHalf
		v[2] = half
		v[3] = negHalf
		v[4] = half
		v[5] = half
		v[6] = negHalf
		v[7] = half

		mesh.setVertices(v)
	}

	override fun doDispose() {
		if (isGlInitialized) {
			mesh.dispose()
		}

		super.doDispose()
	}

	override fun doInit() {
		shader = renderer.shaderManager.acquire(renderer, "shaders/circle.glsl")

		updateVertices()
		mesh.setIndices(indices)
	}

	override fun doRender(transform: FloatArray) {
		val currentStage = requireStage()
		val program = requireShader()
		program.bind()
		program.setUniformMatrix4ByIndex(0, transform, 1)

		GLES20.glEnable(GLES20.GL_BLEND)
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

		val colorTransform = requestColorTransform()
		val world = worldTransform
		val x = world[2]
		val y = world[5]
		val worldScale = world[0]
		val stageHeight = currentStage.height
		// Stage Y grows downward while GL window Y grows upward, so a height of 800 and a y of 100
		// give 700.
		val flippedY = stageHeight - y
		val uniforms = floatArrayOf(
			colorTransform[4] * getWorldAlpha(),
			colorTransform[5] * getWorldAlpha(),
			colorTransform[6] * getWorldAlpha(),
			getWorldAlpha(),
			x,
			flippedY,
			angleValue * worldScale,
			angleOffset * worldScale
		)

		// The eight floats are uploaded as two vec4 uniforms starting at index 2.
		program.setUniformVec4ByIndex(2, uniforms, 2)

		mesh.draw(null, null, 4)
	}

	fun getAngle(): Float {
		return angleValue
	}

	fun setAngle(value: Float) {
		if (angleValue == value) return
		angleValue = value
		updateAngleOffset()
		// Before GL init, doInit builds the vertices from the current angle, so only a live mesh
		// needs rebuilding here.
		if (isGlInitialized) {
			updateVertices()
		}
	}

	fun setBaseAngle(value: Float) {
		if (baseAngle == value) return
		baseAngle = value
		updateAngleOffset()
	}
}
