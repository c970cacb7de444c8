/*
 * Persists widget settings by handing the JSON object to one WidgetSettings instance on read and
 * the parent map to it on write, and getWidgetController returns that same instance.
 */
package app.options

import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.options.OptionsNode
import yo.widget.WidgetSettings
import kotlinx.serialization.json.JsonElement

object WidgetOptions : OptionsNode("widgets") {
    private val widgetController = WidgetSettings()

    fun getWidgetController(): WidgetSettings {
        return widgetController
    }

    override fun doReadJson(json: JsonObject?) {
        widgetController.load(json)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        widgetController.writeJson(parent)
    }
}
