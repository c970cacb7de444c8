/*
 * Holds one weather string with its observation time and position, and converts it to and from
 * WorkManager Data under fixed keys. toWorkData writes locationId only when it is set.
 */
package yo.host.worker

import androidx.work.Data

/**
Represents weather passed as WorkManager data
 */
class WeatherWorkData {
    var holdForMillis = 0L
    var locationId: String? = null
    var weather = ""
    var utcObserved: Long = 0

    /**
     * Location of observation
     */
    var lat = 0.0
    var lon = 0.0
    var altitude = 0.0
    /**
     * Defaults to NaN, and toWorkData always writes it, so a NaN round-trips; fromData gives 0
     * only when the key is absent.
     */
    var accuracy = Float.NaN

    fun toWorkData(): Data {
        val builder: Data.Builder = Data.Builder()
            .putString("weather", weather)
            .putLong("utc_observed", utcObserved)
            .putDouble("lat", lat)
            .putDouble("lon", lon)
            .putDouble("altitude", altitude)
            .putFloat("accuracy", accuracy)
            .putLong("holdFor", holdForMillis)
        if (locationId != null) {
            builder.putString("locationId", locationId)
        }
        return builder.build()
    }

    companion object {
        fun fromData(data: Data): WeatherWorkData {
            val result = WeatherWorkData()
            // An absent weather string becomes empty, while an absent locationId stays null.
            result.weather = data.getString("weather")?:""
            result.holdForMillis = data.getLong("holdFor", 0L)
            result.utcObserved = data.getLong("utc_observed", 0L)
            result.lat = data.getDouble("lat", 0.0)
            result.lon = data.getDouble("lon", 0.0)
            result.altitude = data.getDouble("altitude", 0.0)
            result.accuracy = data.getFloat("accuracy", 0f)
            result.locationId = data.getString("locationId")
            return result
        }
    }
}
