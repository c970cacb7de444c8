/*
 * getX and getZ return uniform random points across the street's x and z spans; x1=0, x2=100 and a
 * draw of 0.25 give 25.
 */
package app.street

import random.RandomSource

open class Street: StreetBase {
    constructor (x1:Float, x2:Float, z2:Float, z1:Float = Float.NaN): super(x1, x2, z2, z1)

    fun getX(): Float {
        val rand = RandomSource.instance
        val r = rand.nextFloat()
        return x1 + (x2 - x1) * r
    }

    fun getZ(): Float {
        val rand = RandomSource.instance
        val r = rand.nextFloat()
        return z1 + (z2 - z1) * r
    }

}
