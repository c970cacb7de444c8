/*
 * Draws through GL on demand: the first render call acquires GL resources through doInit and
 * subscribes to the renderer's resizeEvent, and that event clears isGlInitialized so the next
 * render runs doInit again. Each render combines the renderer's current 2D matrix with
 * worldTransform, expands it to a 4x4 matrix, transposes it, multiplies it by the projection and
 * passes the result to doRender. Subclasses supply doInit, which sets shader, and doRender, which
 * binds it. doDispose releases the shader and the listener only when GL was initialized.
 */
package rs.lib.mp.pixi

import gl.particles.ShaderProgram

abstract class GlDrawable: DisplayObject() {

	protected var isGlInitialized = false

	/**
	 * Assigned only in initGl, so doDispose reads it only behind the isGlInitialized check;
	 * disposing an object that never rendered does not touch it.
	 */
	lateinit var renderer: MpPixiRenderer

	protected var shader: ShaderProgram? = null

	/**
	 * Scratch matrices reused by every render call so that no arrays are allocated per frame.
	 */
	private val tempTransform = MatrixOps.createIdentity3()
	private val transpose = FloatArray(16)
	private val transform4 = FloatArray(16)
	var useCulling = true

	/**
	 * Kept in a field so that remove gets the same function instance that subscribe was given.
	 */
	private val onSurfaceDropped: () -> Unit = fun () {
		unregisterSurfaceListener()
	}

	private fun unregisterSurfaceListener() {
		isGlInitialized = false
		renderer.resizeEvent.remove(onSurfaceDropped)
	}

	protected abstract fun doInit()

	private fun initGl(renderer: MpPixiRenderer) {
		isGlInitialized = true
		renderer.resizeEvent.subscribe(onSurfaceDropped)
		this.renderer = renderer
		doInit()
	}

	override fun doDispose() {
		if (isGlInitialized) {
			renderer.shaderManager.release(shader, true)
			shader = null
			unregisterSurfaceListener()
		}
	}

	fun render(renderer: MpPixiRenderer, projection: FloatArray) {
		if (!isGlInitialized) {
			initGl(renderer)
		}
		// Both matrices hold six entries in the order a, b, tx, c, d, ty. With a parent
		// translation of (10, 0), an identity model part and a model translation of (5, 3),
		// tempTransform[2] = 1*5 + 0*3 + 10 = 15.
		var modelMatrix = worldTransform
		val parentMatrix = renderer.matrix
		if (parentMatrix != null) {
			// combine the renderer's 2D affine matrix with the object's world transform
			tempTransform[0] = parentMatrix[0] * modelMatrix[0] + parentMatrix[1] * modelMatrix[3]
			tempTransform[1] = parentMatrix[0] * modelMatrix[1] + parentMatrix[1] * modelMatrix[4]
			tempTransform[2] = parentMatrix[0] * modelMatrix[2] + parentMatrix[1] * modelMatrix[5] + parentMatrix[2]
			tempTransform[3] = parentMatrix[3] * modelMatrix[0] + parentMatrix[4] * modelMatrix[3]
			tempTransform[4] = parentMatrix[3] * modelMatrix[1] + parentMatrix[4] * modelMatrix[4]
			tempTransform[5] = parentMatrix[3] * modelMatrix[2] + parentMatrix[4] * modelMatrix[5] + parentMatrix[5]
			modelMatrix = tempTransform
		}
		MatrixOps.toMatrix4(modelMatrix, transform4)
		// The transposed copy is taken before multiply, so transform4 can then receive the product
		// that doRender gets.
		MatrixOps.transpose(transpose, 0, transform4, 0)
		MatrixOps.multiply(transform4, projection, transpose)

		doRender(transform4)

	}

	protected abstract fun doRender(transform: FloatArray)

	protected fun requireShader() = checkNotNull(shader)
}
