/*
 * Holds debug and developer settings under the "debug" options node, with the nested "parallax"
 * node registered as its child. Every settable option except parallax has a setter that passes the
 * old and new values to invalidateOnChange before storing. That includes the assignments made
 * while reading JSON. doReadJson refills each property from the given object, using the fallback
 * given in the call for missing keys. doWriteJson emits the same keys back into the parent map.
 * Parallax follows the same pattern for its own view settings.
 */
package yo.lib.mp.model.options

import app.flags.AppBuildInfo
import app.core.DebugFlags
import gl.particles.Vector2
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.YoModel

object DebugOptions : OptionsNode("debug") {
    /**
     * Shared default for minHoursToFillScreen. It is used both as the initial value and as the
     * read fallback, so the two always agree.
     */
    private const val MIN_HOURS_TO_FILL_SCREEN = 15

    var isPanelVisible: Boolean = false
        set(value) {
            // The call must come before the assignment, while field still holds the old value;
            // swapping the two lines would pass equal values. The same order is kept in every
            // setter below.
            invalidateOnChange(field, value)
            field = value
        }
    var isVisibilityVisible: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var isNanoMonitorVisible: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var isA: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var isB: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var isC: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var isDebugMode: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var yoServerName: String? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var mapServerName: String? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var mapServerUrl: String? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    /**
     * Runs once during DebugOptions initialisation and passes the Parallax singleton to addChild;
     * parallax starts out as that same object.
     */
    @JvmField
    var parallax = Parallax
        .also { addChild(it) }
    /**
     * The value is recomputed on each call. The read fallback therefore follows YoModel's current
     * flag rather than the one captured at initialisation.
     */
    private fun isLandscapeLockingDisabledDefault(): Boolean {
        return !YoModel.isLandscapeLockingEnabled
    }
    /**
     * The default is the inverse of YoModel.isLandscapeLockingEnabled, and the same call
     * supplies the fallback when the key is absent on read.
     */
    var isLandscapesLockingDisabled: Boolean = isLandscapeLockingDisabledDefault()
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var isSplashAdsDisabled: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var locationServiceId: String? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var minHoursToFillScreen: Int = MIN_HOURS_TO_FILL_SCREEN
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /**
     * Each assignment goes through the property setter, so reading can call invalidateOnChange
     * once per key.
     */
    override fun doReadJson(json: JsonObject?) {
        isPanelVisible = JsonUtils.getBoolean(json, "panel", false)
        isVisibilityVisible = JsonUtils.getBoolean(json, "visibility", false)
        // The fallback is true only when both checks hold. For example, a debug build with
        // DebugFlags.isDebug false yields false.
        isNanoMonitorVisible = JsonUtils.getBoolean(json, "nanoMonitor", AppBuildInfo.Flags.isDebugBuild() && DebugFlags.isDebug)

        isA = JsonUtils.getBoolean(json, "a", false)
        isB = JsonUtils.getBoolean(json, "b", false)
        isC = JsonUtils.getBoolean(json, "c", false)

        // The stored key for isDebugMode is "on", and its fallback is DebugFlags.isDebug.
        isDebugMode = JsonUtils.getBoolean(json, "on", DebugFlags.isDebug)
        isLandscapesLockingDisabled = JsonUtils.getBoolean(
            json, "isLandscapesLockingDisabled",
            isLandscapeLockingDisabledDefault()
        )

        isSplashAdsDisabled = JsonUtils.getBoolean(json, "isSplashAdsDisabled", false)

        // The key is spelled "yoserverName" here and in doWriteJson. Changing the spelling on only
        // one side would stop stored values from being read back.
        yoServerName = JsonUtils.getString(json, "yoserverName")
        mapServerName = JsonUtils.getString(json, "mapServerName")
        mapServerUrl = JsonUtils.getString(json, "mapServerUrl")
        locationServiceId = JsonUtils.getString(json, "locationServiceId")
        // A missing key gives 15 through MIN_HOURS_TO_FILL_SCREEN.
        minHoursToFillScreen = JsonUtils.getIntOrDefault(json, "minHoursToFillScreen", MIN_HOURS_TO_FILL_SCREEN)
    }

    /**
     * Every boolean is compared against false here, including nanoMonitor, on and
     * isLandscapesLockingDisabled, whose read fallbacks are computed. Writing therefore uses a
     * different baseline from reading for those three. Strings and the int go through putString
     * and putInt with no baseline.
     */
    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtils.putBooleanIfChanged(parent, "panel", isPanelVisible, false)
        JsonUtils.putBooleanIfChanged(parent, "visibility", isVisibilityVisible, false)
        JsonUtils.putBooleanIfChanged(parent, "nanoMonitor", isNanoMonitorVisible, false)
        JsonUtils.putBooleanIfChanged(parent, "a", isA, false)
        JsonUtils.putBooleanIfChanged(parent, "b", isB, false)
        JsonUtils.putBooleanIfChanged(parent, "c", isC, false)
        JsonUtils.putBooleanIfChanged(parent, "on", isDebugMode, false)
        JsonUtils.putBooleanIfChanged(parent, "isLandscapesLockingDisabled", isLandscapesLockingDisabled, false)
        JsonUtils.putBooleanIfChanged(parent, "isSplashAdsDisabled", isSplashAdsDisabled, false)
        JsonUtils.putString(parent, "yoserverName", yoServerName)
        JsonUtils.putString(parent, "mapServerName", mapServerName)
        JsonUtils.putString(parent, "mapServerUrl", mapServerUrl)
        JsonUtils.putString(parent, "locationServiceId", locationServiceId)
        JsonUtils.putInt(parent, "minHoursToFillScreen", minHoursToFillScreen)
    }

    /**
     * Parallax view settings kept under the "parallax" key as a child node of DebugOptions. Each
     * setter reports changes through invalidateOnChange in the same old-then-new order. Its write
     * method puts every key unconditionally, unlike the outer object.
     */
    object Parallax : OptionsNode("parallax") {
        var isPanelVisible: Boolean = false
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }
        var isEnabled: Boolean = false
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }
        var radius: Vector2? = null
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }
        /**
         * -1 is also the read fallback for quality; focus and speedRps likewise start at NaN and
         * fall back to NaN.
         */
        var quality: Int = -1
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }
        var focus: Float = Float.NaN
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }
        var isRadiusLocked: Boolean = false
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }
        var isSpeedVisible: Boolean = false
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }
        var speedRps: Float = Float.NaN
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }
        /**
         * Unlike the other keys, radius is assigned only when a "radius" object is present.
         * Reading JSON without it keeps the previous Vector2 rather than resetting it to null.
         */
        override fun doReadJson(json: JsonObject?) {
            isPanelVisible = JsonUtils.getBoolean(json, "panel", false)
            isEnabled = JsonUtils.getBoolean(json, "enabled", false)
            quality = JsonUtils.getIntOrDefault(json, "quality", -1)
            focus = JsonUtils.getFloatOrDefault(json, "focus", Float.NaN)
            JsonUtils.getObject(json, "radius")?.let {
                radius = Vector2(
                    JsonUtils.getFloat(it, "x"),
                    JsonUtils.getFloat(it, "y")
                )
            }
            isRadiusLocked = JsonUtils.getBoolean(json, "radiusLock", false)
            isSpeedVisible = JsonUtils.getBoolean(json, "speedVisible", false)
            speedRps = JsonUtils.getFloatOrDefault(json, "speedRps", Float.NaN)
        }

        /**
         * Radius is written only when non-null, as a nested object with x and y. NaN values of
         * focus and speedRps are passed to putFloat unchanged.
         */
        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtils.putBoolean(parent, "panel", isPanelVisible)

            JsonUtils.putBoolean(parent, "enabled", isEnabled)

            JsonUtils.putInt(parent, "quality", quality)

            JsonUtils.putFloat(parent, "focus", focus)

            radius?.let {
                with(JsonUtils.putNewObject(parent, "radius")) {
                    JsonUtils.putFloat(this, "x", it.x)
                    JsonUtils.putFloat(this, "y", it.y)
                }
            }

            JsonUtils.putBoolean(parent, "radiusLock", isRadiusLocked)

            JsonUtils.putBoolean(parent, "speedVisible", isSpeedVisible)

            JsonUtils.putFloat(parent, "speedRps", speedRps)
        }
    }
}
