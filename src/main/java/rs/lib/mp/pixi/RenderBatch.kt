/*
 * Draws a polygon given by points with the render_batch shader, textured when texture is set. init
 * configures the CommandBuffer with four half-float attributes of sizes 2, 2, 4 and 4, which match
 * the 12 values written per vertex. updateBuffers rebuilds that data in doInit and again on every
 * doRender, so changes to points, texture, color or alpha show on the next frame.
 */
package rs.lib.mp.pixi

import gl.particles.Color4
import gl.particles.CommandBuffer
import gl.particles.GlUtils
import gl.particles.ShaderFactory
import gl.particles.Vector2
import math.HalfFloat

class RenderBatch : GlDrawable() {

	companion object {}

	var points = arrayOf<Vector2>()
	var transformedPoints = arrayOf<Vector2>()

	private var indices = ShortArray(0)

	private val buffer = CommandBuffer()

	var texture: TextureRegion? = null

	init {
		color = 3243706
		buffer.reserve(6)
		buffer.attributes().add(Pair(2, GlUtils.getHalfFloatType()))
		buffer.attributes().add(Pair(2, GlUtils.getHalfFloatType()))
		buffer.attributes().add(Pair(4, GlUtils.getHalfFloatType()))
		buffer.attributes().add(Pair(4, GlUtils.getHalfFloatType()))
	}

	private fun updateBuffers() {
		// Fewer than three points makes check throw IllegalStateException, so the first render
		// fails as well.
		check(points.size > 2)
		if (points.size != transformedPoints.size) {
			// The replacement vectors are all zero, and the UVs are derived from them.
			transformedPoints = Array(points.size) { Vector2(0f, 0f) };
		}
		val vertexColorTransform = requestColorTransform()
		// Alpha is folded only into the multiplier's fourth component; the offset keeps its own
		// values.
		val colorMultiplier = Color4(vertexColorTransform[0], vertexColorTransform[1], vertexColorTransform[2], vertexColorTransform[3] * alpha)
		val colorOffset = Color4(vertexColorTransform[4], vertexColorTransform[5], vertexColorTransform[6], vertexColorTransform[7])

		// 12 half floats per vertex: position, uv, color multiplier, color offset
		val vertexCount = points.size * 12
		if (indices.size != vertexCount) {
			indices = ShortArray(vertexCount)
		}
		for (i in 0..<points.size) {
			var index = i * 12
			// Without a texture every vertex gets UV (0, 0).
			val textureCoord = texture?.transformUv(transformedPoints[i]) ?: Vector2(0f, 0f)
			indices[index++] = HalfFloat.fromFloat(points[i].values()[0])
			indices[index++] = HalfFloat.fromFloat(points[i].values()[1])
			indices[index++] = HalfFloat.fromFloat(textureCoord.values()[0])
			indices[index++] = HalfFloat.fromFloat(textureCoord.values()[1])
			indices[index + 0] = HalfFloat.fromFloat(colorMultiplier.x)
			indices[index + 1] = HalfFloat.fromFloat(colorMultiplier.y)
			indices[index + 2] = HalfFloat.fromFloat(colorMultiplier.z)
			indices[index + 3] = HalfFloat.fromFloat(colorMultiplier.w)
			index += 4
			indices[index + 0] = HalfFloat.fromFloat(colorOffset.x)
			indices[index + 1] = HalfFloat.fromFloat(colorOffset.y)
			indices[index + 2] = HalfFloat.fromFloat(colorOffset.z)
			indices[index + 3] = HalfFloat.fromFloat(colorOffset.w)
		}
	}

	/**
	 * Disposes the region's texture and clears the buffer only when GL was initialized, then lets
	 * the base class release the shader.
	 */
	public override fun doDispose() {
		if (isGlInitialized) {
			texture?.texture?.dispose()
			buffer.clear()
		}
		super.doDispose()
	}

	public override fun doInit() {
		shader = renderer.shaderManager.acquire(renderer, "shaders/render_batch.glsl")
		updateBuffers()
	}

	public override fun doRender(transform: FloatArray) {
		if (!isGlInitialized) {
			return
		}
		updateBuffers()
		val shader = requireShader()
		shader.bind()
		shader.setUniformMatrix4("uMVMatrix", transform, 1)
		GlUtils.enableAlphaBlend()
		texture?.texture?.bind(0)
		buffer.draw(indices, indices.size / 12)
	}
}
