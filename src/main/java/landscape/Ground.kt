package landscape

/** The ground of a landscape under its current weather. */
class Ground(private val context: LandscapeContext) {
    /** Rain, or snow mixed with rain, wets the ground while it falls. */
    fun isWet(): Boolean {
        val precipitation = context.weatherModel.sky.precipitation
        return precipitation.isRain() || precipitation.isSnowAndRain()
    }
}
