/*
 * Computes great-circle distances with the haversine formula on a spherical Earth of mean radius.
 */
package geo

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/** Distances on the Earth's surface. */
object AppInitializer {
    private const val EARTH_RADIUS_METERS = 6371008.8

    /** Great-circle distance in meters between two points given in degrees. */
    @JvmStatic
    fun distance(latitude1: Double, longitude1: Double, latitude2: Double, longitude2: Double): Double {
        val phi1 = Math.toRadians(latitude1)
        val phi2 = Math.toRadians(latitude2)
        val dPhi = phi2 - phi1
        val dLambda = Math.toRadians(longitude2 - longitude1)
        // For two points on the equator 1 degree of longitude apart, a is sin²(0.5°), giving about
        // 111.2 km.
        val a = sin(dPhi / 2) * sin(dPhi / 2) + cos(phi1) * cos(phi2) * sin(dLambda / 2) * sin(dLambda / 2)
        // The min keeps rounding from pushing sqrt(a) just above 1 for near-antipodal points,
        // where asin would return NaN.
        return 2 * EARTH_RADIUS_METERS * asin(min(1.0, sqrt(a)))
    }

    @JvmStatic
    fun computeDistance(latitude1: Double, longitude1: Double, latitude2: Double, longitude2: Double): Double =
        distance(latitude1, longitude1, latitude2, longitude2)
}
