/*
 * Maps aspect ids to display labels by shared position, so both arrays must keep the same order
 * and length.
 */
package app.units

object AspectLabels {
    @JvmField
    val ASPECT_IDS = arrayOf("temperature", "wind_speed", "pressure", "pressureLevel", "distance", "rain_rate")
    @JvmField
    val ASPECT_LABELS = arrayOf("Temperature", "Wind speed:", "Pressure", "Display pressure for", "Distance", "Rain/Snow rate")
    @JvmStatic
    fun getLabel(aspectId: String): String {
        // An unknown id gives -1, and reading index -1 throws ArrayIndexOutOfBoundsException.
        val index = ASPECT_IDS.indexOf(aspectId)
        return ASPECT_LABELS[index]
    }
}
