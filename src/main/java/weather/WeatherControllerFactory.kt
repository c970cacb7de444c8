package weather

import landscape.LandscapeContext

/** Makes the weather controller of a landscape part. */
object WeatherControllerFactory {
    @JvmStatic
    fun create(context: LandscapeContext): WeatherController = WeatherController(context)
}
