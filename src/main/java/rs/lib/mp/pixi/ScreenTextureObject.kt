/*
 * Renders content off-screen into renderTexture through a Framebuffer, and textureSprite shows
 * that texture. updateSize sizes both to the renderer's view times scale; it runs once before the
 * next frame after this object joins a stage, and again on each frameEvent. render needs
 * updateSize to have run first, or checkNotNull throws. render then binds the framebuffer,
 * attaches the texture, clears it, draws content between invalidate and clearInvalidated, and
 * unbinds.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import gl.particles.Framebuffer
import app.core.LogFlags
import app.core.Log2

class ScreenTextureObject : DisplayObjectContainer(), Renderable {

	lateinit var renderTexture: Texture
	private var frameBuffer: Framebuffer? = null
	var content: DisplayObject? = null
	val textureSprite = TextureBitmap(null).also {
		it.name = "texture-sprite"
	}
	var disposeOnRemove = false
	private var rendering = false
	private var clearColor = 0L

	private fun updateSize() {
		val renderer = requireStage().renderer
		val textureManager = renderer.textureManager
		// toInt truncates: a 1080x1920 view at scale 0.5 gives 540x960, and a scale of 0.3 on
		// width 1081 gives 324.
		val viewWidth: Int = (renderer.getViewWidth() * scale).toInt()
		val viewHeight: Int = (renderer.getViewHeight() * scale).toInt()
		// The texture and sprite region are created once; later calls only resize the existing
		// texture and framebuffer.
		if (!::renderTexture.isInitialized) {
			renderTexture = Texture("screen texture", textureManager, viewWidth, viewHeight, 4, 28,0)
			textureSprite.textureRef = TextureRegion(renderTexture)
		}
		renderTexture.resize(viewWidth, viewHeight)
		val frameBuffer = frameBuffer
		if (frameBuffer == null) {
			this.frameBuffer = Framebuffer(renderer, viewWidth, viewHeight).also {
				it.createDepthBuffer()
				it.unbind()
			}
		}
		else {
			frameBuffer.resize2(viewWidth, viewHeight)
		}
	}

	/**
	 * Inserts each child at textureSprite's current index, so textureSprite stays after every
	 * child added this way.
	 */
	override fun addChild(child: DisplayObject) {
		super.addChildAt(child, children.indexOf(textureSprite))
	}

	override fun render(renderer: MpPixiRenderer) {
		val content = this.content ?: return
		val frameBuffer = checkNotNull(this.frameBuffer)
		frameBuffer.bind()
		frameBuffer.setAttachment(0, renderTexture, true)
		if (LogFlags.enabled) {
			frameBuffer.checkStatus("ScreenTextureObject.render()")
		}
		// clearColor is read as ARGB: alpha in bits 24 to 31, then red, green and blue in the
		// lower bytes, each divided by 255.
		val red: Float = ((clearColor shr 16) and 0xff).toFloat() / 255f
		val green: Float = ((clearColor shr 8) and 0xff).toFloat() / 255f
		val blue: Float = (clearColor and 0xff).toFloat() / 255f
		val alpha: Float = ((clearColor shr 24) and 0xff).toFloat() / 255f
		GLES20.glClearColor(red, green, blue, alpha)
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
		rendering = true
		renderer.invalidate()
		renderer.renderObject(content)
		renderer.clearInvalidated()
		rendering = false
		frameBuffer.unbind()
	}

	override fun doDispose() {
		if (::renderTexture.isInitialized) {
			renderTexture.dispose()
		}
		frameBuffer?.release()
		super.doDispose()
	}

	override fun doStageAdded() {
		super.doStageAdded()
		val renderer = requireStage().renderer
		renderer.postBeforeFrame {
			// The deferred call skips the resize if the object left the stage before the frame
			// ran.
			if (!isOnStage) return@postBeforeFrame
			updateSize()
		}
		renderer.frameEvent.subscribe(::onRendererResize)
	}

	override fun doStageRemoved() {
		requireStage().renderer.frameEvent.unsubscribe(::onRendererResize)
		// Content is detached before dispose, so it is no longer a child of this object when
		// dispose runs.
		if (disposeOnRemove && !isDisposed) {
			if (content != null) {
				removeContent()
			}
			dispose()
		}
		super.doStageRemoved()
	}

	fun onRendererResize() {
		Log2.info("onRendererResize()")
		updateSize()
	}

	fun removeContent() {
		val content = content ?: return
		// Removes the content only if this object is its parent; the field is cleared either way,
		// after which render returns at once.
		if (content.parent == this) {
			super.removeChild(content)
		}
		this.content = null
	}
}
