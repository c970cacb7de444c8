/*
 * Holds wallpaper settings in a singleton options node with four child nodes, parallax, sound,
 * shift and inspector, read from and written to JSON. The top-level flags load through their
 * setters, which pass the previous value to invalidateOnChange. Each write passes the same default
 * that doReadJson uses for that key. ShiftOptions differs from the rest: it remembers whether its
 * value was ever set and otherwise derives the value from the device and remote config on every
 * read.
 */
package app.options

import app.base2.DeviceProfile
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.OptionsNode
import kotlinx.serialization.json.JsonElement

object WallpaperOptions : OptionsNode("wallpaper") {
    private var lock = false
    private var darkGlass = false
    private var dynamic = true
    private var centered = true
    private var darkStatusBarBackground = true

    @JvmField
    val parallax = ParallaxOptions()
    @JvmField
    val sound = SoundOptions2()
    @JvmField
    val shift = ShiftOptions()
    @JvmField
    val inspector = InspectorOptions()

    /**
     * Registers the children in the order parallax, sound, shift, inspector.
     */
    init {
        addChild(parallax)
        addChild(sound)
        addChild(shift)
        addChild(inspector)
    }

    @JvmStatic
    val isCentered: Boolean get() = centered

    @JvmStatic
    val isDarkGlass: Boolean get() = darkGlass

    @JvmStatic
    val isDarkStatusBarBackground: Boolean get() = darkStatusBarBackground

    @JvmStatic
    val isDynamic: Boolean get() = dynamic

    @JvmStatic
    val isLock: Boolean get() = lock

    @JvmStatic
    fun setCentered(value: Boolean) {
        invalidateOnChange(centered, value)
        centered = value
    }

    @JvmStatic
    fun setDarkGlass(value: Boolean) {
        invalidateOnChange(darkGlass, value)
        darkGlass = value
    }

    @JvmStatic
    fun setDarkStatusBarBackground(value: Boolean) {
        invalidateOnChange(darkStatusBarBackground, value)
        darkStatusBarBackground = value
    }

    @JvmStatic
    fun setDynamic(value: Boolean) {
        invalidateOnChange(dynamic, value)
        dynamic = value
    }

    @JvmStatic
    fun setLock(value: Boolean) {
        invalidateOnChange(lock, value)
        lock = value
    }

    override fun doReadJson(json: JsonObject?) {
        setDynamic(JsonUtils.getBoolean(json, "dynamic", true))
        setCentered(JsonUtils.getBoolean(json, "centered", true))
        setLock(JsonUtils.getBoolean(json, "lock", false))
        setDarkGlass(JsonUtils.getBoolean(json, "darkGlass", false))
        setDarkStatusBarBackground(JsonUtils.getBoolean(json, "darkStatusBarBackground", true))
    }

    /**
     * Each default here equals the one in doReadJson: lock and darkGlass default to false, and the
     * rest to true.
     */
    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtils.putBooleanIfChanged(parent, "dynamic", dynamic, true)
        JsonUtils.putBooleanIfChanged(parent, "centered", centered, true)
        JsonUtils.putBooleanIfChanged(parent, "lock", lock, false)
        JsonUtils.putBooleanIfChanged(parent, "darkGlass", darkGlass, false)
        JsonUtils.putBooleanIfChanged(parent, "darkStatusBarBackground", darkStatusBarBackground, true)
    }

    /**
     * Stores a volume that starts at 0.0 and defaults to 0.0 on read, and it is always written
     * with putFloat, without a default.
     */
    class SoundOptions2 : OptionsNode("sound") {
        private var volume = 0f
        override fun doReadJson(json: JsonObject?) {
            setVolume(JsonUtils.getFloatOrDefault(json, "volume", 0.0f))
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtils.putFloat(parent, "volume", volume)
        }

        fun getVolume(): Float {
            return volume
        }

        fun setVolume(value: Float) {
            invalidateOnChange(volume, value)
            volume = value
        }

        companion object
    }


    /**
     * Keeps an explicit value apart from a computed default. Until a value is read from JSON or
     * set to something other than the current default, isEnabled follows isDefaultEnabled.
     */
    class ShiftOptions : OptionsNode("shift") {
        private var explicitlySet = false
        private var enabledValue = false

        // Used while no value has been set explicitly
        private val isDefaultEnabled: Boolean
            get() {
                // Re-evaluated on each read. A tablet is always enabled, while a phone is enabled
                // only while the remote flag is false. Example: a phone with the flag true gives
                // false, and a tablet with the flag true gives true.
                val disableTrick = YoModel.remoteConfig.getBoolean("wallpaper_full_screen_default")
                return DeviceProfile.isTablet() || !disableTrick
            }
        override fun doReadJson(json: JsonObject?) {
            // The key's presence, not its value, marks the setting as explicit. With no key,
            // enabledValue becomes false, but the getter ignores it.
            explicitlySet = (json?.containsKey("enabled") ?: false)
            enabledValue = JsonUtils.getBoolean(json, "enabled", false)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            // Skips writing while the value is implicit, so the stored JSON keeps no key and the
            // next read again follows the computed default.
            if (!explicitlySet) return
            JsonUtils.putBoolean(parent, "enabled", enabledValue)
        }

        var isEnabled: Boolean
            get() = if (explicitlySet) enabledValue else isDefaultEnabled
            set(value) {
                // Compares against the effective value, so setting the current default changes
                // nothing and leaves the setting implicit. A different value makes it explicit and
                // calls invalidate().
                if (isEnabled == value) return
                explicitlySet = true
                enabledValue = value
                invalidate()
            }
    }

    class ParallaxOptions : OptionsNode("parallax") {
        private var enabled = false

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonUtils.getBoolean(json, "enabled", false)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtils.putBooleanIfChanged(parent, "enabled", isEnabled, false)
        }

        var isEnabled: Boolean
            get() = enabled
            set(value) {
                invalidateOnChange(enabled, value)
                enabled = value
            }
    }

    class InspectorOptions : OptionsNode("inspector") {
        private var visible = false

        override fun doReadJson(json: JsonObject?) {
            isVisible = JsonUtils.getBoolean(json, "visible", false)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtils.putBooleanIfChanged(parent, "visible", isVisible, false)
        }

        var isVisible: Boolean
            get() = visible
            set(value) {
                invalidateOnChange(visible, value)
                visible = value
            }
    }
}
