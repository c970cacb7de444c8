/*
 * Holds notification settings in a singleton options node with three child nodes, temperature,
 * temperature_leap and rain, and moves them to and from JSON. doReadJson loads each flag through
 * its setter, so every loaded value passes through invalidateOnChange together with the previous
 * value. It then picks the theme in readTheme from the stored key, the device manufacturer and the
 * SDK level. doWriteJson writes the same keys, and for most flags it passes putBooleanIfChanged
 * the same default that the read uses. Through @JvmStatic, Java callers reach the flags as static
 * getters and setters.
 */
package app.options

import android.os.Build
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import v4.Trace
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.OptionsNode
import kotlinx.serialization.json.JsonElement

object NotificationOptions : OptionsNode("notification") {
    private var enableForecast = false
    private var systemBlocked = false
    private var enable = true
    private var enableOnLockScreen = true
    private var enableLandscapeNotifications = true
    /**
     * Public and assigned directly, both here and in doReadJson, so unlike the boolean flags a
     * theme change makes no invalidateOnChange call.
     */
    @JvmField
    var theme = "default"

    @JvmField
    val temperature = TemperatureOptions()
    @JvmField
    val valreFen = ValreFenOptions()
    @JvmField
    val rain = RainOptions()

    /**
     * Registers the child nodes with this node in a fixed order: temperature, temperature_leap,
     * rain.
     */
    init {
        addChild(temperature)
        addChild(valreFen)
        addChild(rain)
    }

    @JvmStatic
    val isEnableForecast
        get() = enableForecast

    /**
     * True only when the license manager reports both free and trial. It is evaluated at load time
     * as the default for enableForecast when that key is absent.
     */
    private val isFreeTrial: Boolean
        get() {
            val m = YoModel.licenseManager
            return m.isFree() && m.isTrial()
        }

    @JvmStatic
    val isEnableLandscapeNotifications
        get() = enableLandscapeNotifications

    @JvmStatic
    val isEnableOnLockScreen
        get() = enableOnLockScreen

    @JvmStatic
    val isEnable
        get() = enable

    @JvmStatic
    val isSystemBlocked
        get() = systemBlocked

    /**
     * Each setter hands the old value to invalidateOnChange before overwriting the field, so the
     * call sees both the old and the new value.
     */
    @JvmStatic
    fun setEnableForecast(value: Boolean) {
        invalidateOnChange(enableForecast, value)
        enableForecast = value
    }

    @JvmStatic
    fun setEnableLandscapeNotifications(value: Boolean) {
        invalidateOnChange(enableLandscapeNotifications, value)
        enableLandscapeNotifications = value
    }

    @JvmStatic
    fun setEnableOnLockScreen(value: Boolean) {
        invalidateOnChange(enableOnLockScreen, value)
        enableOnLockScreen = value
    }

    @JvmStatic
    fun setEnable(value: Boolean) {
        invalidateOnChange(enable, value)
        enable = value
    }

    @JvmStatic
    fun setSystemBlocked(systemBlocked: Boolean) {
        invalidateOnChange(this.systemBlocked, systemBlocked)
        this.systemBlocked = systemBlocked
    }

    override fun doReadJson(json: JsonObject?) {
        setEnable(JsonUtils.getBoolean(json, "enable", true))
        setEnableOnLockScreen(JsonUtils.getBoolean(json, "enableOnLockScreen", true))
        // With no stored key, a free trial user starts with the forecast enabled and everyone else
        // with it disabled.
        setEnableForecast(JsonUtils.getBoolean(json, "enableForecast", isFreeTrial))
        setSystemBlocked(JsonUtils.getBoolean(json, "systemBlocked", false))
        setEnableLandscapeNotifications(JsonUtils.getBoolean(json, "enableLandscapeNotifications", true))
        theme = readTheme(json)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtils.putBooleanIfChanged(parent, "enable", enable, true)
        JsonUtils.putBooleanIfChanged(parent, "enableOnLockScreen", enableOnLockScreen, true)
        // These two flags are written with putBoolean and no default, so they are stored even when
        // false. Once stored, enableForecast is read back from its key and no longer follows
        // isFreeTrial.
        JsonUtils.putBoolean(parent, "enableForecast", enableForecast)
        JsonUtils.putBoolean(parent, "systemBlocked", systemBlocked)
        JsonUtils.putBooleanIfChanged(parent, "enableLandscapeNotifications", enableLandscapeNotifications, true)
        JsonUtils.putString(parent, "theme", theme)
    }

    /**
     * Chooses the theme. A stored value wins, except that SDK 29 and later always get "default".
     * Without a stored key, the listed manufacturers get "day", and so do devices below SDK 28
     * while Trace.enabled is set. Example: an asus phone on SDK 27 with no key returns "day", the
     * same phone with "theme":"dark" returns "dark", and any device on SDK 29 returns "default".
     */
    fun readTheme(json: JsonObject?): String {
        var theme = JsonUtils.getStringOrDefault(json, "theme", "default")
        var themeNeeded = false

        // Devices that get the "day" theme when no theme is stored
        val manufactureLC = Build.MANUFACTURER.lowercase()
        // Huawei counts only when Build.MODEL contains neither "Nexus" nor "Y", and this model
        // check is case-sensitive.
        val isHuawei = manufactureLC.contains("Huawei".lowercase()) &&
            !Build.MODEL.contains("Nexus") && !Build.MODEL.contains("Y")
        if (isHuawei
            || Trace.enabled && Build.VERSION.SDK_INT < 28
            || manufactureLC.contains("Letv".lowercase())
            || manufactureLC.contains("Coolpad".lowercase())
            || manufactureLC.contains("asus".lowercase())
            || manufactureLC.contains("LeMobile".lowercase())
            || manufactureLC.contains("nubia".lowercase())) {
            themeNeeded = true
        }
        // getStringOrDefault supplies "default" when no theme is stored, so the stored key itself
        // decides whether the "day" fallback applies.
        if(themeNeeded && (json == null || !json.containsKey("theme"))) {
            theme = "day"
        }
        // Runs last, so it overrides both a stored theme and the "day" fallback.
        if (Build.VERSION.SDK_INT >= 29) {
            theme = "default"
        }

        return if (theme == null) "default" else theme
    }

    /**
     * Unlike the other two children, this node reads and writes the key "enable" rather than
     * "enabled", and both methods must keep using the same key.
     */
    class TemperatureOptions : OptionsNode("temperature") {
        private var enabled = true

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonUtils.getBoolean(json, "enable", true)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtils.putBooleanIfChanged(parent, "enable", isEnabled, true)
        }

        var isEnabled: Boolean
            get() = enabled
            set(value) {
                invalidateOnChange(enabled, value)
                enabled = value
            }

        companion object
    }

    class ValreFenOptions : OptionsNode("temperature_leap") {
        private var enabled = true

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonUtils.getBoolean(json, "enabled", true)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtils.putBooleanIfChanged(parent, "enabled", isEnabled, true)
        }

        /**
         * Assignments through this property, including the one in doReadJson, report the old value
         * to invalidateOnChange first.
         */
        var isEnabled: Boolean
            get() = enabled
            set(value) {
                invalidateOnChange(enabled, value)
                enabled = value
            }

        companion object
    }

    class RainOptions : OptionsNode("rain") {
        private var enabled = true

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonUtils.getBoolean(json, "enabled", true)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtils.putBooleanIfChanged(parent, "enabled", isEnabled, true)
        }

        var isEnabled: Boolean
            get() = enabled
            set(value) {
                invalidateOnChange(enabled, value)
                enabled = value
            }

        companion object
    }
}
