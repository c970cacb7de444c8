/*
 * Holds a weather station's id, name, type, position and distance, and reads and writes them as
 * JSON. Setters other than type's call assertThread from ThreadProtected, which is bound to the
 * given ThreadController; fromJson builds instances with no controller. readJson rejects input
 * without an id and records it with crash reporting, otherwise filling fields with defaults for
 * missing data, and writeJson emits the same keys. Ids and names are normalised by stripping the
 * Aeris "PWS_" and "MID_" prefixes.
 */
package yo.lib.mp.model.location

import astro.GeoLocation
import app.telemetry.CrashReporting
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadProtected

class StationInfo private constructor(threadController: ThreadController?) : ThreadProtected(threadController) {
	var earthPosition: GeoLocation?= null
		set(value) {
			assertThread()
			field = value
		}
	var id: String? = null
		set(value) {
			assertThread()
			field = null
			if (value != null) {
				val i = value.indexOf(DEPRECATED_PWS_PREFIX)
				// An id containing DEPRECATED_PWS_PREFIX loses its first four characters, e.g.
				// "pws:KSFO" becomes "KSFO"; a null value leaves the id null.
				field = if (i != -1) value.substring(4) else value
			}
		}
	var name: String? = null
		set(value) {
			assertThread()
			field = value
		}
	var type: String = TYPE_METAR
	var distanceKm = Float.NaN
		set(value) {
			assertThread()
			field = value
		}

	/**
	 * Returns the id with its Aeris prefixes stripped, e.g. "PWS_KCASF12" gives "KCASF12", or null
	 * when no id is set.
	 */
	fun getCleanId(): String?{
		if (this.id == null) return null
		return simplifyId(this.id!!)
	}

	val simpleId: String?
		get() {
			// alias
			return getCleanId()
		}


	fun copy(): StationInfo {
		val result = StationInfo(this.threadController)
		result.id = this.id
		result.name = this.name
		result.type = this.type
		result.earthPosition = this.earthPosition?.copy()
		return result
	}

	fun isFree(): Boolean {
		assertThread()
		// Requires an id; checkNotNull throws IllegalStateException when it is null.
		return StationInfo.FREE_PWS_LIST.contains(checkNotNull(this.id))
	}

	/** The offset of this station's logo from StationLogos.baseResourceId(): its type's place in LOGO_TYPES. */
	val resId: Int
		get() = LOGO_TYPES.indexOf(type).coerceAtLeast(0)

	fun isPws(): Boolean {
		assertThread()
		// MADIS stations count as personal weather stations here.
		return this.type == StationInfo.TYPE_PWS || this.type == StationInfo.TYPE_MADIS
	}

	fun readJson(json: JsonObject?): Boolean {
		assertThread()
		if (json == null) return false
		val id = JsonUtils.getString(json, "id")
		// A missing id is recorded along with the offending JSON, and the station stays unchanged.
		if (id == null) {
			CrashReporting.setStringKey("json", JsonUtils.toJsonString(json))
			CrashReporting.recordException(IllegalArgumentException("id is null"))
			return false
		}
		this.id = id
		// A missing type falls back to metar.
		this.type = JsonUtils.getString(json, "type") ?: StationInfo.TYPE_METAR
		this.name = JsonUtils.getString(json, "name")?.let { simplifyName(it) }
		val latitude = JsonUtils.getFloat(json, "latitude")
		val longitude = JsonUtils.getFloat(json, "longitude")
		// The position is replaced only when both coordinates are numbers; otherwise any earlier
		// position stays.
		if (!latitude.isNaN() && !longitude.isNaN()) {
			val position = GeoLocation(latitude, longitude)
			this.earthPosition = position
		}

		this.distanceKm = JsonUtils.getFloat(json, "distance")
		return true
	}

	override fun toString(): String {
		return "id=${this.id}, name=${this.name}"
	}

	fun writeJson(map: MutableMap<String, JsonElement>) {
		assertThread()
		JsonUtils.putString(map, "id", this.id)
		JsonUtils.putString(map, "name", this.name)
		JsonUtils.putString(map, "type", this.type)
		if (this.earthPosition != null) {
			// Coordinates are written only when a position exists, and they are written as
			// strings.
			JsonUtils.putString(map, "latitude", this.earthPosition!!.latitude.toString())
			JsonUtils.putString(map, "longitude", this.earthPosition!!.longitude.toString())
		}

		JsonUtils.putFloat(map, "distance", this.distanceKm)
	}

	companion object {
		const val DEPRECATED_PWS_PREFIX = "pws:"
		const val AERIS_PWS_PREFIX = "PWS_"
		const val AERIS_MID_PREFIX = "MID_"
		const val TYPE_METAR = "metar"
		const val TYPE_PWS = "pws"
		const val TYPE_MADIS = "madis"
		/** The station types in the order of their logos' ids. */
		val LOGO_TYPES = listOf(TYPE_METAR, TYPE_PWS, TYPE_MADIS)
		private const val FREE_PWS_LIST = ""

		@JvmStatic
		fun fromJson(json: JsonObject?): StationInfo?{
			// Built without a thread controller; returns null when readJson rejects the input.
			val result = StationInfo(null)
			if (!result.readJson(json)) return null
			return result
		}

		fun simplifyId(input: String): String{
			return this.stripAerisPrefix(input)
		}

		fun simplifyName(input: String): String{
			return this.stripAerisPrefix(input)
		}

		/**
		 * Both checks ignore case and run in order, so "pws_mid_X" becomes "X", but "MID_PWS_X"
		 * becomes "PWS_X".
		 */
		fun stripAerisPrefix(input: String): String {
			var input = input
			val upper = input.uppercase()
			if (upper.indexOf("PWS_") == 0) {
				input = input.substring(4)
			}
			val upper2 = input.uppercase()
			if (upper2.indexOf("MID_") == 0) {
				input = input.substring(4)
			}
			return input
		}
	}
}
