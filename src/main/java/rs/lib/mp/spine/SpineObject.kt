/*
 * Wraps one natively loaded Spine skeleton as a GlDrawable. The constructor asks the native spine
 * API to load the skeleton and get back an integer handle, which goes to most later native calls,
 * and to fill a three-slot address array from which the skeleton, animation-state and state-data
 * wrappers are built. While isPlaying is set, each frame update advances the animation, and
 * doRender draws it with the spine shader and this object's texture. Objects filled by copyFrom
 * share the handle, wrappers and texture, and the companion share count decides which doDispose
 * call disposes the texture.
 */
package rs.lib.mp.spine

import app.core.FlagSimulator
import app.core.Log2
import core.NativeBridge

import gl.particles.Color4
import gl.particles.Vector2

import hashing.StringHasher

import rs.lib.mp.pixi.GlDrawable
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Texture as MpTexture
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureRegion

import kotlin.math.max
import kotlin.math.min

class SpineObject : GlDrawable {
	var isPlaying: Boolean = false
	var texture: MpTexture? = null
	var path: String
	private var skeletonPaths: List<String>
	private val nativeBridge: NativeBridge = FlagSimulator.nativeBridge
	/**
	 * Derived by getHash from the renderer, path and skeleton paths; only the constructor and
	 * copyFrom change it.
	 */
	var hash: UInt
		private set

	/**
	 * -1 means no native skeleton: the path was empty, or the object was disposed; doRender draws
	 * nothing then, and copy checks for it.
	 */
	var handle: Int
	var skeleton: SpineSkeleton
	var state: SpineAnimationState
	var stateData: SpineAnimationData

	/**
	 * Uses an empty path, so nothing is loaded, the handle is -1 and all three wrappers hold zero
	 * pointers, leaving isLoaded false.
	 */
	constructor(renderer: MpPixiRenderer) : this(renderer, "", emptyList(), null, null)

	constructor(renderer: MpPixiRenderer, path: String, skeletonPaths: List<String>, skeletonData: ByteArray?, atlasData: List<ByteArray>?) {
		this.path = path
		this.skeletonPaths = skeletonPaths
		this.hash = getHash(renderer, this.path, this.skeletonPaths)
		isFrameUpdateEnabled = true

		// The loader writes the skeleton, state and state-data pointers into slots 0, 1 and 2;
		// with an empty path it is not called and all three stay 0.
		val addresses = longArrayOf(0L, 0L, 0L)
		this.renderer = renderer
		handle = if (this.path == "") -1 else FlagSimulator.nativeBridge.getSpine().loadSkeleton(renderer, this.path, this.skeletonPaths.toTypedArray(), skeletonData, atlasData?.toTypedArray(), addresses)

		skeleton = SpineSkeleton(addresses[0], renderer)
		state = SpineAnimationState(addresses[1], renderer)
		stateData = SpineAnimationData(addresses[2], renderer)
	}

	fun attachSkeletonToSlot(slot: String, bone: String, x: Float, y: Float, rotation: Float, scaleX: Float, scaleY: Float, shearX: Float, shearY: Float, alpha: Float, inheritDeform: Boolean, obj: SpineObject) {
		val texture = obj.texture as MpTexture
		FlagSimulator.nativeBridge.getSpine().attachSkeletonToSlot(handle, renderer, slot, bone, x, y, rotation, scaleX, scaleY, shearX, shearY, obj.handle, texture.glId, alpha, inheritDeform)
	}

	/**
	 * The new object loads from the same paths without inline data. If its handle comes back -1,
	 * it takes over this object's handle, wrappers and texture instead. Otherwise it keeps its own
	 * native skeleton and has no texture, so it draws nothing until one is set.
	 */
	fun copy(): SpineObject {
		val result = SpineObject(renderer, path, skeletonPaths, null, null)
		if (result.handle == -1) {
			result.copyFrom(this)
		}
		return result
	}

	/**
	 * Copies references only, so both objects then drive the same native skeleton, and doDispose
	 * on either passes that shared handle to freeSkeleton.
	 */
	fun copyFrom(other: SpineObject) {
		hash = other.hash
		path = other.path
		skeletonPaths = other.skeletonPaths
		isPlaying = other.isPlaying
		handle = other.handle
		texture = other.texture
		skeleton = other.skeleton
		state = other.state
		stateData = other.stateData
	}

	override fun doDispose() {
		texture?.let {
			// A texture shared by copies of one load is disposed only by the last object using it.
			val shares = textureShares.remove(it) ?: 0
			// Example: after two shareTexture calls the count is 2. The first dispose writes back
			// 1. The second removes the entry without disposing. The third finds no entry, reads 0
			// and disposes the texture.
			if (shares == 0) it.dispose() else if (shares > 1) textureShares[it] = shares - 1
		}
		SpineLoadTask.remove(this)
		// Wrappers are reset to zero pointers so that isLoaded turns false and no wrapper keeps
		// the freed address.
		skeleton = SpineSkeleton(0L, renderer)
		state = SpineAnimationState(0L, renderer)
		stateData = SpineAnimationData(0L, renderer)
		// The native free runs only while the renderer is render-ready, but the handle is set to
		// -1 below either way.
		if (renderer.isRenderReady) {
			FlagSimulator.nativeBridge.getSpine().freeSkeleton(handle, renderer)
		}
		handle = -1
		super.doDispose()
	}

	override fun doFrameUpdate() {
		super.doFrameUpdate()
		if (isPlaying) {
			// Milliseconds become seconds, capped at 0.1: a 16 ms frame advances 0.016 s, and a
			// 250 ms stall advances only 0.1 s.
			update(min(renderer.frameTimer.deltaMs * 0.001f, 0.1f))
		}
	}

	override fun doInit() {
		// doRender gets this shader through requireShader, so init must run before rendering.
		shader = renderer.shaderManager.acquire(renderer, "shaders/spine.glsl")
	}

	override fun doRender(transform: FloatArray) {
		val texture = this.texture
		// Drawing is skipped when there is no texture, when the texture's glId is -1, or when
		// there is no native skeleton.
		val isNull = texture != null && texture.glId == -1
		if (texture == null || isNull || handle == -1) return
		val shader = requireShader()
		shader.bind()
		shader.setUniformMatrix4ByIndex(0, transform, 1)
		FlagSimulator.nativeBridge.getSpine().renderSkeleton(handle, renderer, texture.glId)
	}

	override var alpha: Float
		get() = super.alpha
		set(value) {
			// Clamped to 0..1 (1.5 becomes 1, -0.2 becomes 0) and then pushed to native code,
			// because updateColorTransform multiplies its alpha in.
			super.alpha = min(max(value, 0f), 1f)
			updateColorTransform()
		}

	fun getBonePosition(name: String): Vector2 {
		// The native call writes x and y into this two-slot buffer.
		val buffer = floatArrayOf(0f, 0f)
		nativeBridge.getSpine().getBonePosition(handle, renderer, name, buffer)
		return Vector2(buffer)
	}

	fun getBounds(padding: Int): Rectangle {
		val buffer = floatArrayOf(0f, 0f, 0f, 0f)
		// The four values the native call writes are passed to Rectangle in the same order.
		nativeBridge.getSpine().getBounds(handle, renderer, padding, buffer)
		return Rectangle(buffer[0], buffer[1], buffer[2], buffer[3])
	}

	override var color: Int
		get() = super.color
		set(value) {
			super.color = value
		}

	fun getSubTextureForSlot(slot: String): TextureRegion? {
		val region = floatArrayOf(0f, 0f, 0f, 0f)
		val result = nativeBridge.getSpine().getSlotAtlasRegion(handle, renderer, slot, region)
		// A native result of 0 means the slot has no atlas region. A null texture also gives null.
		if (result == 0) return null
		val texture = this.texture
		return if (texture == null) null else TextureRegion(texture, Rectangle(region[0], region[1], region[2], region[3]))
	}

	fun isLoaded(): Boolean {
		// True only when all three native pointers are non-zero.
		return !skeleton.isNull && !state.isNull && !stateData.isNull
	}

	fun logInfo() {
		Log2.info("=== SpineObject info ===")
		Log2.info("   path: " + path)
		Log2.info("   skel: " + skeletonPaths.joinToString(", "))
		Log2.info("   handle: " + handle)
		Log2.info("   hash: " + hash)
		Log2.info("    skeleton ptr: 0x" + skeleton.cptr.toString(16))
		Log2.info("       state ptr: 0x" + state.cptr.toString(16))
		Log2.info("   stateData ptr: 0x" + stateData.cptr.toString(16))
		Log2.info("========================")
	}

	fun removeSkeletonFromSlot(slot: String) {
		// Detaching reuses the attach call with an empty bone, zeroed transform, child handle -1
		// and texture id 0.
		FlagSimulator.nativeBridge.getSpine().attachSkeletonToSlot(handle, renderer, slot, "", 0f, 0f, 0f, 0f, 0f, 0f, 0f, -1, 0, 0f, true)
	}

	fun setAnimation(trackIndex: Int, name: String, loop: Boolean, queue: Boolean = false): SpineTrackEntry {
		// With queue the animation is added after the track's current entry with delay 0;
		// otherwise it replaces that entry at once.
		return if (queue) state.addAnimation(trackIndex, name, loop, 0f) else state.setAnimation(trackIndex, name, loop)
	}

	fun setAttachment(slot: String, attachment: String) {
		skeleton.setAttachment(slot, attachment)
	}

	fun setAttachmentColor(slot: String, col: Color4) {
		nativeBridge.getSpine().setColorForAttachment(handle, renderer, slot, col.values)
	}

	fun setDefaultMix(mix: Float) {
		stateData.setDefaultMix(mix)
	}

	fun setEmptyAnimation(trackIndex: Int, queue: Boolean, mixDuration: Float) {
		if (queue) state.addEmptyAnimation(trackIndex, mixDuration, 0f) else state.setEmptyAnimation(trackIndex, mixDuration)
	}

	fun setMix(from: String, to: String, duration: Float) {
		stateData.setMix(from, to, duration)
	}

	fun setSlotColorTransform(slot: String, colors: FloatArray, reset: Boolean = false) {
		// colors needs at least eight values; values 0–3 and 4–7 are passed as two separate
		// four-value arrays.
		nativeBridge.getSpine().setColorForSlot(handle, renderer, slot, floatArrayOf(colors[0], colors[1], colors[2], colors[3]), floatArrayOf(colors[4], colors[5], colors[6], colors[7]), reset)
	}

	fun update(deltaTime: Float) {
		FlagSimulator.nativeBridge.getSpine().update(handle, renderer, deltaTime)
	}

	override fun updateColorTransform() {
		// Does nothing until a colour transform exists; alpha scales only the fourth value, so 0.8
		// with alpha 0.5 sends 0.4.
		val colors = _colorTransform ?: return
		nativeBridge.getSpine().setColor(handle, renderer, floatArrayOf(colors[0], colors[1], colors[2], colors[3] * alpha), floatArrayOf(colors[4], colors[5], colors[6], colors[7]))
	}
	
	fun setSkeleton(skeletonPath: String) {
		// The skin name is read before the swap because the wrappers are replaced below, and the
		// name is reapplied to the new skeleton at the end.
		val skin = skeleton.skin

		val addresses = longArrayOf(0L, 0L, 0L)
		// The native key joins the loaded path and the new skeleton path with a colon.
		val key = path + ":" + skeletonPath
		FlagSimulator.nativeBridge.getSpine().setSkeleton(handle, renderer, key, addresses)
		skeleton = SpineSkeleton(addresses[0], renderer)
		state = SpineAnimationState(addresses[1], renderer)
		stateData = SpineAnimationData(addresses[2], renderer)

		skeleton.setSkin(skin)
	}

	companion object {
		/**
		 * Per texture, the number of further objects that SpineLoadTask copied from the one that
		 * loaded it and that draw with the same texture.
		 */
		private val textureShares = HashMap<MpTexture, Int>()

		/**
		 * Each call adds one to the count, which lets one more doDispose call pass before the
		 * texture is disposed.
		 */
		fun shareTexture(texture: MpTexture) {
			textureShares[texture] = (textureShares[texture] ?: 0) + 1
		}

		fun getHash(renderer: MpPixiRenderer, path: String, skeletonPaths: List<String>): UInt {
			// The renderer's hashCode, the path and the comma-joined skeleton paths form one
			// string, so the same renderer and the same paths always give the same hash.
			val key = renderer.hashCode().toString() + path + skeletonPaths.joinToString()
			return StringHasher.hash(key)
		}
	}
}
