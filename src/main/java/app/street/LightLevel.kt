/*
 * Gives the current street light level as a fraction from 0 to 1, using a fixed piecewise curve
 * over the local real hour. A manual override can replace it.
 */
package app.street

import interpolation.LinearInterpolator2
import interpolation.Point2
import landscape.LandscapeContext

class LightLevel(private val context: LandscapeContext) {

    /**
     * NaN means no override. Any other value, even one outside 0 to 1, is returned unchanged by
     * lightLevel.
     */
    var overrideLevel = Float.NaN

    val lightLevel: Float
        get() {
            if (!overrideLevel.isNaN()) {
                return overrideLevel
            }
            val value = context.moment.localRealHour
            return lightCurve.valueAt(value) as Float
        }

    companion object {

        /**
         * Points map an hour to twelfths of full light, with full peaks at 8–9 and 18–19.
         */
        private val lightCurve = LinearInterpolator2(
            arrayOf(
                Point2(0f, 1f / 12f),
                Point2(7f, 4f / 12f),
                Point2(8f, 12f / 12f),
                Point2(9f, 12f / 12f),
                Point2(10f, 7f / 12f),
                Point2(17f, 7f / 12f),
                Point2(18f, 12f / 12f),
                Point2(19f, 12f / 12f),
                Point2(21f, 9f / 12f),
                Point2(22f, 5f / 12f),
                Point2(23f, 2f / 12f)
            )
        )
    }
}
