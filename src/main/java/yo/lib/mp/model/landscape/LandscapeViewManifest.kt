/*
 * Holds the per-view settings of a landscape manifest: photo credits, entrance mode, rotation, sky
 * and horizon settings, mask blur, image size and optional depth, parallax and water data.
 * readJson resets every field from a JSON object, and writeJson writes most fields back only when
 * they differ from their defaults. The owning LandscapeManifest supplies the format version used
 * by isOutlineBlurRequired and the default view's water for an empty "water" element. Most
 * accessors call assertThread, and most setters also call assertSeal.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.core.Size
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.thread.ThreadProtected
import math.MathUtils
import app.telemetry.CrashReporting

class LandscapeViewManifest(private val manifest: LandscapeManifest) : ThreadProtected() {
    /**
     * -1 means unset; any value of 0 or more counts as set.
     */
    private var _horizonLevel = -1
    var depthInfo: DepthInfo? = null
        private set
    var description: String? = null
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }
    var entranceMode = ENTRANCE_DELAYED
        private set
    var height = -1
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
        }
        get() {
            assertThread()
            return field
        }
    /**
     * -1 unless readJson finds "hudConflictLevel".
     */
    var hudConflictLevel = -1
        private set
        get() {
            assertThread()
            return field
        }
    var id: String? = null
    /**
     * A numeric maskBlurRadius always makes this false; with radius NaN, formatVersion below 2
     * gives true, e.g. version 1, otherwise the stored flag.
     */
    var isOutlineBlurRequired = false
        get() {
            if (!maskBlurRadius.isNaN()) return false
            if (manifest.formatVersion < 2) return true
            return field
        }

    /**
     * NaN means no explicit blur. The range check lets NaN through because comparisons with NaN
     * are false, which resetMaskBlur relies on; 1.5 throws Error.
     */
    var maskBlurRadius = DEFAULT_BLUR_RADIUS
        set(value) {
            assertSeal()
            assertThread()
            if (value < 0f || value > 1f) throw Error("Invalid value " + value)
            field = value
        }
        get() {
            assertThread()
            return field
        }

    var maskBlurScale = 1f
        set(value) {
            assertSeal()
            assertThread()
            if (value < 0f || value > 1f) throw Error("Invalid value " + value)
            field = value
        }
        get() {
            assertThread()
            return field
        }

    var parallaxInfo: ParallaxInfo? = null
        private set
    var photoAuthor: String? = null
    var photoSource: String? = null
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }
    var photoUrl: String? = null
    /**
     * rotate keeps this within 0..359 when the delta lies between -360 and 360.
     */
    var rotation = 0
    var skyLevelRange: Size? = null

        private set
        get() {
            assertThread()
            return field
        }
    var wantSky = DEFAULT_WANT_SKY
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }
        get() {
            assertThread()
            return field
        }

    var wasSkyAutoMasked = false
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }

    var water: WaterConfig? = null
        private set

    var width = -1
        set(value) {
            assertSeal()
            assertThread()
            if (field == value) return
            field = value
        }
        get() {
            assertThread()
            return field
        }

    /**
     * An unknown string such as "fast" throws, which aborts readJson partway through.
     */
    private fun entranceModeFromString(value: String?): Int {
        assertThread()
        if (value == null) return ENTRANCE_DELAYED
        if ("instant" == value) return ENTRANCE_INSTANT
        if ("delayed" == value) return ENTRANCE_DELAYED
        throw IllegalArgumentException("unexpected mode=" + value)
    }

    private fun entranceModeToString(mode: Int): String? {
        assertThread()
        if (entranceMode == ENTRANCE_DELAYED) return null
        if (entranceMode == ENTRANCE_INSTANT) return "instant"
        throw IllegalArgumentException("unexpected mode=" + mode)
    }

    /**
     * Null when the object is missing or either bound reads as NaN.
     */
    private fun parseRange(json: JsonObject?): Size? {
        assertThread()
        if (json == null) return null
        val min = JsonUtils.getFloat(json, "min")
        val max = JsonUtils.getFloat(json, "max")
        if (min.isNaN() || max.isNaN()) return null
        return Size(min, max)
    }

    /**
     * Null when there is no "depthMap" element, leaving depthInfo unset.
     */
    private fun readDepthMapJson(json: JsonObject): DepthInfo? {
        assertThread()
        val element = JsonUtils.getByPath(json, "depthMap") ?: return null
        val depthInfo = DepthInfo()
        depthInfo.readJson(element)
        return depthInfo
    }

    private fun readParallaxMapJson(json: JsonObject): ParallaxInfo? {
        assertThread()
        val element = JsonUtils.getByPath(json, "parallaxMap") ?: return null
        val parallaxInfo = ParallaxInfo()
        parallaxInfo.readJson(element)
        return parallaxInfo
    }

    /**
     * Returns null if the "water" element is not set.
     * An empty "water" element takes the water of the default view.
     */
    private fun readWaterJson(element: JsonElement): WaterConfig? {
        assertThread()
        val json = JsonUtils.getObject(element, "water") ?: return null
        // The default view's config is returned as is, with no new WaterConfig built.
        if (json.isEmpty()) return manifest.defaultView.water
        val config = WaterConfig()
        config.readJson(json)
        return config
    }

    /**
     * Copies only the scalar settings; depth, parallax, water, sky range, id, size and
     * hudConflictLevel keep their defaults. isOutlineBlurRequired receives the getter's derived
     * value, not the stored flag.
     */
    fun copy(manifestCopy: LandscapeManifest): LandscapeViewManifest {
        assertThread()
        val out = LandscapeViewManifest(manifestCopy)
        out.photoAuthor = photoAuthor
        out.photoUrl = photoUrl
        out.photoSource = photoSource
        out.description = description
        out.entranceMode = entranceMode
        out.isOutlineBlurRequired = isOutlineBlurRequired
        out.rotation = rotation
        out.wantSky = wantSky
        out.wasSkyAutoMasked = wasSkyAutoMasked
        out._horizonLevel = _horizonLevel
        out.maskBlurRadius = maskBlurRadius
        out.maskBlurScale = maskBlurScale
        return out
    }

    fun getHorizonLevel(): Int {
        assertThread()
        return _horizonLevel
    }

    fun isHorizonLevelSet(): Boolean {
        assertThread()
        return getHorizonLevel() >= 0
    }

    /**
     * -1 is accepted as unset; any other negative value is reported to CrashReporting and stored
     * as 0, e.g. -5 becomes 0.
     */
    fun setHorizonLevel(value: Int) {
        assertSeal()
        assertThread()
        _horizonLevel = value
        if (value < 0 && value != -1) {
            CrashReporting.recordException(IllegalArgumentException("Invalid horizon level " + value))
            _horizonLevel = 0
        }
    }

    /**
     * Every field is reassigned, so keys missing from node reset their fields to defaults instead
     * of keeping earlier values.
     */
    fun readJson(node: JsonObject) {
        assertThread()
        description = JsonUtils.getString(node, "description")
        photoSource = JsonUtils.getString(node, "photoSource")
        photoAuthor = JsonUtils.getString(node, "photoAuthor")
        photoUrl = JsonUtils.getString(node, "photoUrl")
        entranceMode = entranceModeFromString(JsonUtils.getString(node, "entrance"))
        isOutlineBlurRequired = JsonUtils.getBoolean(node, "outlineBlurRequired", false)
        rotation = JsonUtils.getIntOrDefault(node, "rotation", 0)
        wantSky = DEFAULT_WANT_SKY
        if (JsonUtils.hasKey(node, "wantSky")) {
            wantSky = JsonUtils.getBoolean(node, "wantSky", DEFAULT_WANT_SKY)
        }
        wasSkyAutoMasked = JsonUtils.getBoolean(node, "wasSkyAutoMasked", false)
        _horizonLevel = JsonUtils.getIntOrDefault(node, "horizonLevel", -1)
        // Clamping to 0..1 before assignment keeps the setters from throwing, e.g. 1.4 becomes 1.
        maskBlurRadius = MathUtils.atMost(MathUtils.atLeast(JsonUtils.getFloatOrDefault(node, "maskBlurRadius", DEFAULT_BLUR_RADIUS), 0f), 1f)
        maskBlurScale = MathUtils.atMost(MathUtils.atLeast(JsonUtils.getFloatOrDefault(node, "maskBlurScale", 1f), 0f), 1f)
        hudConflictLevel = JsonUtils.getIntOrDefault(node, "hudConflictLevel", -1)
        width = JsonUtils.getIntOrDefault(node, "width", -1)
        height = JsonUtils.getIntOrDefault(node, "height", -1)
        skyLevelRange = parseRange(JsonUtils.getObject(node, "skyLevelRange"))
        depthInfo = readDepthMapJson(node)
        parallaxInfo = readParallaxMapJson(node)
        water = readWaterJson(node)
    }

    /**
     * Unlike setHorizonLevel, this skips assertSeal.
     */
    fun resetHorizonLevel() {
        assertThread()
        _horizonLevel = -1
    }

    /**
     * Leaving the radius NaN hands isOutlineBlurRequired back to the format version and stored
     * flag.
     */
    fun resetMaskBlur() {
        assertSeal()
        assertThread()
        maskBlurScale = 1f
        maskBlurRadius = Float.NaN
    }

    /**
     * Wraps at most once: 350 + 20 gives 10, and 10 - 30 gives 340.
     */
    fun rotate(delta: Int) {
        assertThread()
        rotation += delta
        if (rotation >= 360) {
            rotation -= 360
        } else if (rotation < 0) {
            rotation += 360
        }
    }

    override fun toString(): String {
        val map = kotlin.collections.mutableMapOf<String, JsonElement>()
        writeJson(map)
        return JsonUtils.toJsonString(JsonObject(map))
    }

    /**
     * Depth, parallax, water, size, hudConflictLevel and skyLevelRange are not written, so
     * readJson on this output yields defaults for them.
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        JsonUtils.putString(map, "photoAuthor", photoAuthor)
        JsonUtils.putString(map, "photoUrl", photoUrl)
        JsonUtils.putString(map, "photoSource", photoSource)
        JsonUtils.putString(map, "description", description)
        JsonUtils.putString(map, "entrance", entranceModeToString(entranceMode))
        JsonUtils.putBooleanIfChanged(map, "outlineBlurRequired", isOutlineBlurRequired, false)
        JsonUtils.putIntIfChanged(map, "rotation", rotation, 0)
        JsonUtils.putBooleanIfChanged(map, "wantSky", wantSky, DEFAULT_WANT_SKY)
        // The flag is written only when true.
        if (wasSkyAutoMasked) {
            JsonUtils.putBooleanIfChanged(map, "wasSkyAutoMasked", wasSkyAutoMasked, false)
        }
        val level = _horizonLevel
        // An unset level (-1) is left out, which readJson reads back as -1.
        if (level != -1) {
            JsonUtils.putInt(map, "horizonLevel", level)
        }
        // Scale is written only together with a numeric radius, so after resetMaskBlur neither key
        // appears.
        if (!maskBlurRadius.isNaN()) {
            JsonUtils.putFloat(map, "maskBlurRadius", maskBlurRadius)
            JsonUtils.putFloat(map, "maskBlurScale", maskBlurScale)
        }
    }

    companion object {
        const val DEFAULT_BLUR_RADIUS = Float.NaN
        const val DEFAULT_WANT_SKY = true
        const val ENTRANCE_DELAYED = 0
        const val ENTRANCE_INSTANT = 1
    }
}
