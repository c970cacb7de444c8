/*
 * Hands reading and writing of the weather node to WeatherManager and, after each read, subscribes
 * so that any WeatherManager change calls invalidate.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.ObjectEventListener
import yo.lib.mp.model.weather.WeatherManager

object WeatherOptions: OptionsNode("weather") {

    override fun doReadJson(json: JsonObject?) {
        WeatherManager.readJson(json)
        // Because it is added after readJson, changes raised synchronously during loading do not
        // reach this listener.
        WeatherManager.onChange.addListener(onWeatherManagerChange)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        WeatherManager.writeJson(parent)
    }

    private val onWeatherManagerChange = object: ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            invalidate()
        }
    }
}
