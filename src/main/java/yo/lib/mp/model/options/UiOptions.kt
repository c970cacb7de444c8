/*
 * Holds the persisted UI options as a tree of option nodes: UiOptions owns Hud, and Hud owns
 * Inspector, LocationSearchController and PritaVan, each registered with addChild in an init
 * block. Each node restores its fields in doReadJson and emits them in doWriteJson. Setters report
 * changes through invalidate or invalidateOnChange. Hud visibility is the exception: it lives in
 * YoModel.settings under "ui.hud.visible" and is only imported from JSON, never written back.
 */
package yo.lib.mp.model.options

import app.flags.AppBuildInfo
import flags.DpiFlag
import app.time.TimeUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.pixi.DensityUtils
import yo.lib.mp.model.YoModel

object UiOptions : OptionsNode("ui") {
    @JvmField
    val hud = Hud

    /**
     * Stored in JSON as a string formatted by TimeUtils, not as a raw number, and stays 0 until a
     * value is read or set.
     */
    private var lastGeoLandscapeBindingRequestTimestamp: Long = 0

    private var areLandscapeActionsVisible: Boolean

    /**
     * Starts false, but doReadJson replaces it with true when the key is absent, so after a read
     * with no saved value it is true.
     */
    private var toShowCopyrightBar = false

    init {
        addChild(hud)
        areLandscapeActionsVisible = true
    }


    override fun doReadJson(json: JsonObject?) {
        setAreLandscapeActionsVisible(JsonUtils.getBoolean(json, "areLandscapeActionsVisible", true))
        setToShowCopyrightBar(JsonUtils.getBoolean(json, "toShowCopyrightBar", true))
        setLastGeoLandscapeBindingRequestTimestamp(
            TimeUtils.parseTimestamp(JsonUtils.getString(json, "lastGeoLandscapeBindingRequestTimestamp")))
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        // Both booleans go to putBooleanIfChanged with default true, matching the read defaults;
        // the timestamp goes through putString on every write.
        JsonUtils.putBooleanIfChanged(parent, "areLandscapeActionsVisible", areLandscapeActionsVisible,
            true)
        JsonUtils.putBooleanIfChanged(parent, "toShowCopyrightBar", toShowCopyrightBar, true)
        JsonUtils.putString(parent, "lastGeoLandscapeBindingRequestTimestamp",
            TimeUtils.formatTimestamp(lastGeoLandscapeBindingRequestTimestamp))
    }

    fun setAreLandscapeActionsVisible(value: Boolean) {
        // The equality guard keeps repeated identical sets, including those made by doReadJson,
        // from calling invalidate; the other setters here use the same guard.
        if (areLandscapeActionsVisible == value) return
        areLandscapeActionsVisible = value
        invalidate()
    }

    @Suppress("unused")
    fun getAreLandscapeActionsVisible(): Boolean {
        return areLandscapeActionsVisible
    }

    fun getLastGeoLandscapeBindingRequestTimestamp(): Long {
        return lastGeoLandscapeBindingRequestTimestamp
    }

    fun setLastGeoLandscapeBindingRequestTimestamp(value: Long) {
        if (lastGeoLandscapeBindingRequestTimestamp == value) return
        lastGeoLandscapeBindingRequestTimestamp = value
        invalidate()
    }

    fun setToShowCopyrightBar(value: Boolean) {
        if (toShowCopyrightBar == value) return
        toShowCopyrightBar = value
        invalidate()
    }

    fun getToShowCopyrightBar(): Boolean {
        return toShowCopyrightBar
    }

    object Hud : OptionsNode("hud") {
        const val VISIBLE = true

        @JvmField
        val inspector = Inspector

        @JvmField
        val locationSearchController = LocationSearchController

        @JvmField
        val pritaVan = PritaVan

        init {
            addChild(inspector)
            addChild(locationSearchController)
            addChild(pritaVan)
        }

        override fun doReadJson(json: JsonObject?) {
            // Only a present key is applied, so a missing "visible" leaves the value already in
            // settings untouched instead of resetting it to VISIBLE.
            if (JsonUtils.hasKey(json, "visible")) {
                isVisible = JsonUtils.getBoolean(json, "visible", VISIBLE)
            }
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        }

        /**
         * Reads and writes settings on each access; the setter stores and invalidates even when
         * the value is unchanged.
         */
        var isVisible: Boolean
            get() = YoModel.settings.getBoolean("ui.hud.visible", VISIBLE)
            set(value) {
                YoModel.settings.putBoolean("ui.hud.visible", value)
                invalidate()
            }

        object Inspector : OptionsNode("inspector") {
            var isVisible: Boolean = isVisibleByDefault()
                set(value) {
                    // The old and new values go to invalidateOnChange before the field is
                    // overwritten; the other custom setters in this file follow the same order.
                    invalidateOnChange(field, value)
                    field = value
                }
            var isPageChanged: Boolean = false
                set(value) {
                    invalidateOnChange(field, value)
                    field = value
                }

            // A phone counts as tall when the inspector takes less than this share of the screen height
            private fun isTallPhone(): Boolean {
                if (!AppBuildInfo.isPhone) return false
                // Example: a density scale of 2 gives 542; on a screen height of 1400 the ratio is
                // about 0.39, below 0.45, so the phone counts as tall, while a height of 1000
                // gives 0.54 and does not.
                val controlHeight = (DensityUtils.INSTANCE.getDensityScale(DpiFlag.index()) * 271).toInt()
                val minRatio = 0.45f
                return controlHeight.toFloat() / AppBuildInfo.height() < minRatio
            }

            private fun isVisibleByDefault(): Boolean {
                return isTallPhone() || AppBuildInfo.isTablet || AppBuildInfo.isDesktop
            }

            override fun doReadJson(json: JsonObject?) {
                // A missing key falls back to the device-dependent default, which is recomputed at
                // read time.
                isVisible = JsonUtils.getBoolean(json, "visible", isVisibleByDefault())
                isPageChanged = JsonUtils.getBoolean(json, "pageChanged", false)
            }

            override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
                // Visible is always written, so once saved, the device default no longer applies
                // on later reads.
                JsonUtils.putBoolean(parent, "visible", isVisible)
                JsonUtils.putBooleanIfChanged(parent, "pageChanged", isPageChanged, false)
            }
        }

        object LocationSearchController : OptionsNode("locationSearchController") {
            const val KEYBOARD_VISIBLE = true
            var isKeyboardVisible = KEYBOARD_VISIBLE
                set(value) {
                    invalidateOnChange(field, value); field = value
                }

            override fun doReadJson(json: JsonObject?) {
                isKeyboardVisible = JsonUtils.getBoolean(json, "keyboardVisible", KEYBOARD_VISIBLE)
            }

            override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
                JsonUtils.putBooleanIfChanged(parent, "keyboardVisible", isKeyboardVisible, KEYBOARD_VISIBLE)
            }

        }


        object PritaVan : OptionsNode("pritaVan") {
            /**
             * Persisted under the key "lastGeoLocationId", not under the property name; changing
             * that key would stop saved values from loading.
             */
            var lastGeoLocationCityId: String? = null
                set(value) {
                    invalidateOnChange(field, value); field = value
                }

            override fun doReadJson(json: JsonObject?) {
                lastGeoLocationCityId = JsonUtils.getString(json, "lastGeoLocationId")
            }

            override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
                JsonUtils.putString(parent, "lastGeoLocationId", lastGeoLocationCityId)
            }
        }
    }
}
