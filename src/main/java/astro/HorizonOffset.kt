package astro

import kotlin.math.sin

/**
 * The altitude of the body's centre, in degrees, at which each sky event happens:
 * rise and set of the Sun (refraction and half the disc) and of the Moon (with its parallax),
 * the end of civil twilight, full darkness for the eye, and the start of sunset watching.
 */
object HorizonOffset {
    @JvmField
    val VALUES: Map<String, Float> = mapOf(
        "sunRiseSet" to -0.833f,
        "moonRiseSet" to 0.133f,
        "civilianTwilight" to -6f,
        "humanDark" to -12f,
        "sunsetWatchingStart" to 10f,
    )

    /**
     * Sine of the event's altitude, the value that a sine of altitude is compared against.
     */
    @JvmStatic
    fun valueFor(eventId: String): Double = sin(Math.toRadians(VALUES.getValue(eventId).toDouble()))
}
