/*
 * Draws a line from start to end as a quad whose corners are offset perpendicular to the line by
 * thickness, using the simple shader. doInit uploads the fixed two-triangle index list once.
 * doRender recomputes the four corners on every call, so changes to start, end or thickness show
 * on the next frame.
 */
package rs.lib.mp.pixi

import gl.particles.CommandBuffer
import gl.particles.GlUtils
import gl.particles.ShaderFactory
import gl.particles.Vector2
import kotlin.math.hypot

class Segment: GlDrawable() {

	companion object {
	}

	private val vertices = FloatArray(8)
	/**
	 * Two triangles, 0-1-2 and 2-3-0, cover the corners a, b, c and d in the order updateVertices
	 * writes them.
	 */
	private val indices = shortArrayOf(
		0, 1, 2,
		2, 3, 0
	)
	private val buffer = CommandBuffer()

	var start = Vector2()
	var end = Vector2()

	var thickness: Float = 1f

	init {
		color = 3243706
		val attributes = buffer.attributes()
		attributes.add(Pair(2, GlUtils.getFloatType()))
	}

	/**
	 * Example: start (0,0), end (10,0) and thickness 1 give len (10,0), tmp (0,-10) and l = 10, so
	 * the offset is (0,-1). The corners are then a (0,1), b (0,-1), c (10,-1) and d (10,1), a band
	 * two units wide.
	 */
	private fun updateVertices() {
		val len = end.minus(start)
		// Perpendicular to the direction, normalised to unit length, then scaled by thickness.
		// A zero-length segment keeps a zero offset.
		val tmp = Vector2(len.values()[1], -len.values()[0])
		val l = hypot(len.values()[0], len.values()[1])
		tmp.set(tmp.scaleBy(if (l > 0f) thickness / l else 0f))
		val a = start.minus(tmp)
		vertices[0] = a.values()[0]
		vertices[1] = a.values()[1]
		val b = start.plus(tmp)
		vertices[2] = b.values()[0]
		vertices[3] = b.values()[1]
		val c = end.plus(tmp)
		vertices[4] = c.values()[0]
		vertices[5] = c.values()[1]
		val d = end.minus(tmp)
		vertices[6] = d.values()[0]
		vertices[7] = d.values()[1]
	}

	public override fun doDispose() {
		if (isGlInitialized) {
			buffer.clear()
		}
		super.doDispose()
	}

	public override fun doInit() {
		shader = renderer.shaderManager.acquire(renderer, "shaders/simple.glsl")
		updateVertices()
		buffer.upload(indices)
	}

	public override fun doRender(transform: FloatArray) {
		if (!isGlInitialized) return
		val shader = requireShader()
		shader.bind()
		shader.setUniformMatrix4("uMVMatrix", transform, 1)
		GlUtils.enableAlphaBlend()
		val vertexColorTransform = requestColorTransform()
		// The colour uniform takes its RGB from the color transform's offset entries and its
		// fourth value from the object's alpha.
		shader.setUniformVec4("col", floatArrayOf(vertexColorTransform[4], vertexColorTransform[5], vertexColorTransform[6], alpha), 1)
		updateVertices()
		buffer.draw(vertices, null, 4)
	}
}
