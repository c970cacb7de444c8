package gl.particles

import rs.lib.mp.pixi.Rectangle

class Quad {
	/**
	 * Floats per vertex, equal to the two attribute sizes below added together, 2 + 2.
	 */
	private val componentCount = 4

	// position and texture coordinate attributes, two components each
	private val batch = CommandBuffer().apply {
		attributes.add(Pair(2, GlUtils.getFloatType()))
		attributes.add(Pair(2, GlUtils.getFloatType()))
	}

	fun flush() = batch.flush()

	fun addRect(x: Float, y: Float, width: Float, height: Float) =
		addQuad(Rectangle(x, y, width, height), Rectangle(0f, 0f, 1f, 1f))

	fun addQuad(transform: Rectangle, texTransform: Rectangle) {
		// Corners go in the order (x, y), (right, y), (x, bottom), (right, bottom), each followed
		// by the texture coordinate of the same corner.
		val vertices = floatArrayOf(
				transform.x, transform.y, texTransform.x, texTransform.y,
				transform.right, transform.y, texTransform.right, texTransform.y,
				transform.x, transform.bottom, texTransform.x, texTransform.bottom,
				transform.right, transform.bottom, texTransform.right, texTransform.bottom
		)

		batch.addVertices(vertices, componentCount)
	}

	/** Draws one quad at once: [transform] on screen, sampling [texTransform] of the texture. */
	fun draw(transform: Rectangle, texTransform: Rectangle) {
		addQuad(transform, texTransform)
		flush()
	}

	/** Draws the rectangle at once with the whole texture on it. */
	fun draw(x: Float, y: Float, width: Float, height: Float) {
		addRect(x, y, width, height)
		flush()
	}

	fun dispose() = batch.dispose()
}
