package yo.lib.mp.gl.sound

import math.MathUtil

/**
 * The loudness of the night sounds (crickets) against the sun's altitude in degrees: silent (NaN)
 * while the sun is above the horizon, rising as it sinks, full from 8 degrees below. It mirrors the
 * birds, which sing from the horizon up to 8 degrees.
 */
object VolumeCurve {
    @JvmStatic
    fun mapToVolume(sunAltitude: Double): Float {
        if (sunAltitude.isNaN() || sunAltitude > 0.0) return Float.NaN
        // Altitude 0 gives 0.1, -4 gives 0.55 and -8 or lower gives 1.
        return MathUtil.mapRange(sunAltitude.toFloat(), 0f, -8f, 0.1f, 1f)
    }
}
