/*
 * Holds one displayed instance of a landscape: a view id, optional water state, a pixels-per-meter
 * scale and, once assigned, a view manifest. readJson and writeJson carry only the id and water
 * through JSON, while setContent copies everything except landscapeInfo from another view. Water
 * state is always a WaterInfo bound to this view, created on demand and otherwise updated in
 * place. Each public method except invalidate, isNight, readJson, toString and writeJson calls
 * assertThread, so those calls must come from the owning thread.
 */
package yo.lib.mp.model.landscape

import text.CharClass
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.thread.ThreadProtected

/**
 * Landscape view is an instance of the landscape to be displayed.
 */
class LandscapeViewInfo(val landscapeInfo: LandscapeInfo) : ThreadProtected() {
	/**
	 * Reads the lateinit backing field, so calling this before setManifest throws; check
	 * hasManifest first.
	 */
	val manifest: LandscapeViewManifest
		get() = _manifest
	private lateinit var _manifest: LandscapeViewManifest
	@JvmField
	var hasManifest = false
	var id: String? = null
	var water: WaterInfo? = null
	/** Screen pixels for one meter of depth in this view; NaN while the view's metrics are unknown. */
	@JvmField
	var pixelsPerMeter = Float.NaN

	/**
	 * After setContent, out has a manifest only if this view had one, so this throws when presence
	 * differs, e.g. the copied LandscapeInfo has a manifest but this view never received one.
	 */
	fun copy(landscapeInfoCopy: LandscapeInfo): LandscapeViewInfo {
		assertThread()
		val out = LandscapeViewInfo(landscapeInfoCopy)
		out.setContent(this)
		if (landscapeInfoCopy.hasManifest != out.hasManifest) {
			throw IllegalStateException("Manifest missing")
		}
		return out
	}

	fun invalidate() {
		landscapeInfo.invalidateAll()
	}

	fun isNight(): Boolean {
		return ID_NIGHT == id
	}

	/**
	 * When "water" is absent, any existing water state is left as is; an existing WaterInfo is
	 * re-read rather than replaced.
	 */
	fun readJson(node: JsonObject) {
		id = JsonUtils.getString(node, "id")
		var waterNode = JsonUtils.getObject(node, "water")
		if (waterNode != null) {
			var water = water
			if (water == null) {
				water = WaterInfo(this)
				this.water = water
			}
			water.readJson(waterNode)
		}
	}

	/**
	 * We don't copy landscapeInfo.
	 */
	fun setContent(ob: LandscapeViewInfo) {
		// Without a manifest on ob, this view keeps its own manifest. A missing source water
		// clears ours; otherwise an existing WaterInfo is updated in place, else a copy bound to
		// this view is made.
		assertThread()
		id = ob.id
		pixelsPerMeter = ob.pixelsPerMeter
		if (ob.hasManifest) {
			setManifest(ob.manifest)
		}

		val thatWater = ob.water
		if (thatWater != null) {
			val water = water
			if (water == null) {
				this.water = thatWater.copy(this)
			} else {
				water.setContent(thatWater)
			}
		} else {
			this.water = null
		}
	}

	fun setManifest(value: LandscapeViewManifest) {
		assertThread()
		assertSeal()
		_manifest = value
		// The view id is taken from the manifest only when it carries a water config, which then
		// becomes the config of this view's WaterInfo.
		hasManifest = true
		val water = value.water
		if (water != null) {
			id = value.id
			var waterInfo = this.water
			if (waterInfo == null) {
				waterInfo = WaterInfo(this)
				this.water = waterInfo
			}
			waterInfo.config = water
		}
	}

	override fun toString(): String {
		val map = kotlin.collections.mutableMapOf<String, JsonElement>()
		writeJson(map)
		val json = JsonUtils.toJsonString(JsonObject(map))
		// Before setManifest the lateinit _manifest cannot be read, so null is shown instead.
		return json + CharClass.format("\nmanifest...\n" + (if (hasManifest) manifest else null))
	}

	/**
	 * Only id and water are written; pixelsPerMeter and the manifest are not.
	 */
	fun writeJson(map: MutableMap<String, JsonElement>) {
		JsonUtils.putString(map, "id", id)
		val water = water
		if (water != null) {
			water.writeJson(JsonUtils.putNewObject(map, "water"))
		}
	}

	companion object {
		@JvmField
		var ID_NIGHT = "night"
	}
}
