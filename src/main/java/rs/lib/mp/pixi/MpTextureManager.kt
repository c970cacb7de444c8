package rs.lib.mp.pixi

import app.core.Log2
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.task.CompositeTask
import app.telemetry.CrashReporting

/**
 * Manages the registration and reloading of textures for a given MpPixiRenderer.
 *
 * Handles texture registration, unregistration and invalidation, and dispatches a change event when textures are invalidated.
 *
 */
open class MpTextureManager {
	@JvmField
	val changeEvent: EventDispatcher = EventDispatcher()
	private val renderer: MpPixiRenderer
	private var reloadIndex = 0
	private var reloadTask: CompositeTask? = null
	private val textures = ArrayList<Texture>()

	/**
	 * Create a texture manager bound to the specified renderer.
	 *
	 * @param renderer The MpPixiRenderer whose textures this manager handles.
	 */
	constructor(renderer: MpPixiRenderer) {
		this.renderer = renderer
	}

	/**
	 * Checks whether the given texture is currently managed by this manager.
	 *
	 * @param texture The texture to check.
	 * @return `true` if the texture is managed by this manager, `false` otherwise.
	 */
	fun containsTexture(texture: Texture): Boolean {
		return textures.contains(texture)
	}

	open fun clear() {
		textures.clear()
		reloadTask = null
	}

	fun getReloadIndex(): Int {
		return reloadIndex
	}

	/**
	 * Task reloading the textures after the last invalidation, or `null`.
	 */
	fun getReloadTask(): CompositeTask? {
		return reloadTask
	}

	/**
	 * The renderer this manager belongs to.
	 */
	fun getRenderer(): MpPixiRenderer {
		return renderer
	}

	/**
	 * List of all tracked textures.
	 */
	fun getTextures(): ArrayList<Texture> {
		return textures
	}

	/**
	 * Trigger reload of all registered textures.
	 *
	 * Marks every registered texture as not uploaded, adds a reload task for each texture with a load task factory, dispatches the change event and starts the reload.
	 */
	fun invalidateTextures() {
		if (FeatureFlags.enabled) {
			Log2.info("RELOAD TEXTURES, TextureManager.invalidateTextures(), textures.size()=" + textures.size +", name=" + renderer.name)
		}
		// The counter restarts at zero on every invalidation.
		reloadIndex = 0
		val task = CompositeTask()
		task.name = "TextureManager.ReloadTask"
		reloadTask = task
		val size = textures.size
		for (index in 0..<size) {
			val texture = textures[index]
			// -1 marks the texture as not uploaded; unregisterTexture relies on the same value to
			// skip release.
			texture.glId = -1
			val loadTaskFactory = texture.loadTaskFactory
			// Textures without a load task factory are marked but get no reload task.
			if (loadTaskFactory != null) {
				task.add(loadTaskFactory.create(), true)
			}
		}

		// Listeners are told before the reload starts, so they see textures that are not uploaded
		// yet.
		changeEvent.dispatch(null)

		task.start()
	}

	/**
	 * Loads a texture from the specified resource path using the renderer of this manager.
	 *
	 * @param path Resource path of the image to load.
	 * @param quality Quality value passed to the load task.
	 * @param level Level passed to the load task (defaults to 0).
	 * @return The started MpBitmapTextureLoadTask.
	 */
	fun loadTexture(path: String, quality: Int, level: Int = 0): MpBitmapTextureLoadTask {
		return loadTextureWith(renderer, path, quality, level)
	}

	/**
	 * Creates and starts a load task for a texture from the given path using the specified renderer.
	 *
	 * The returned task has the provided quality and level applied before it is started.
	 *
	 * @param renderer The renderer to use for creating GPU-backed texture resources.
	 * @param path Path or identifier of the texture to load.
	 * @param quality Quality value passed to the load task.
	 * @param level Level passed to the load task (defaults to 0).
	 * @return The started MpBitmapTextureLoadTask instance which will perform the texture load.
	 */
	fun loadTextureWith(renderer: MpPixiRenderer, path: String, quality: Int, level: Int = 0): MpBitmapTextureLoadTask {
		val task = BitmapTextureTaskFactory.createFromPath(renderer, path)
		task.setQuality(quality)
		task.setLevel(level)
		task.start()

		return task
	}

	/**
	 * Registers a texture with this manager so it is reloaded with the renderer.
	 *
	 * If the renderer is already disposed, the problem is reported and the texture is not registered.
	 *
	 * @param texture The texture to register.
	 */
	fun registerTexture2(texture: Texture) {
		// Registering after dispose is reported and ignored rather than thrown.
		if (renderer.isDisposed()) {
			CrashReporting.instance.recordException(IllegalStateException("PixiRenderer is already disposed, skipped"))
			return
		}

		renderer.threadController.checkThread()
		if (FeatureFlags.enabled) {
			Log2.info("registerTexture(), name=" + texture.name + ", renderer.name=" + renderer.name)
		}
		// Duplicates throw, so each texture appears at most once in the list.
		if (textures.contains(texture)) {
			throw RuntimeException("Texture is already registered")
		}

		textures.add(texture)
	}

	fun setReloadIndex(index: Int) {
		reloadIndex = index
	}

	/**
	 * Unregisters a texture from this manager and releases any GPU resources bound to it.
	 *
	 * If the texture has been created on the GL side, this will enqueue work before the next frame
	 * to release the texture; otherwise the texture is simply removed from tracking.
	 *
	 * @param texture The texture to unregister and clean up.
	 */
	fun unregisterTexture(texture: Texture) {
		renderer.threadController.checkThread()
		if (texture.isGlCreated) {
			// Release is deferred to the renderer's thread before the next frame; if the id was
			// reset to -1 meanwhile, nothing is released.
			renderer.postBeforeFrame {
				if (texture.glId == -1) return@postBeforeFrame

				texture.release()
			}
		}
		else {
			if (FeatureFlags.enabled) {
				Log2.info("Unregister texture, texture was not bind, name=" + texture.name + ", skipped, name=" + renderer.name)
			}
		}

		// Removal from tracking is immediate, even when the GL release is still pending.
		textures.remove(texture)
	}

	/**
	 * Called by the renderer on every frame before the stage is updated.
	 *
	 * This implementation does nothing; subclasses can override it.
	 */
	open fun onDispose() {
	}
}
