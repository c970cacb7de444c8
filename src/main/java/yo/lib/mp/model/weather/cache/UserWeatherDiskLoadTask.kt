package yo.lib.mp.model.weather.cache

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonDiskLoadTask
import yo.lib.mp.model.weather.WeatherManager

/**
 * Loads the stored user weather from the cache directory into the shared user weather.
 */
class UserWeatherDiskLoadTask: JsonDiskLoadTask("cache://weather/user_weather.json") {

    init {
        // A missing file is not an error, for example on first run.
        this.setNoFileOk(true)
    }

    override fun doWorkerJsonReady(json: JsonObject) {
        WeatherManager.userWeather.readJson(json)
    }
}
