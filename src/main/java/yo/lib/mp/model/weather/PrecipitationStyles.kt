package yo.lib.mp.model.weather

/**
 * Per-intensity look of precipitation, keyed by the intensity names of Cwf
 * (light, regular, heavy). Densities are within 0..1, growing with intensity.
 */
object PrecipitationStyles {
    class RainStyle(@JvmField val density: Float)

    @JvmField
    val RAIN: Map<String, RainStyle> = mapOf(
        "light" to RainStyle(0.25f),
        "regular" to RainStyle(0.5f),
        "heavy" to RainStyle(1f),
    )

    @JvmField
    val SNOW_DENSITIES: Map<String, Float> = mapOf(
        "light" to 0.25f,
        "regular" to 0.5f,
        "heavy" to 1f,
    )
}
