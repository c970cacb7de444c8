/*
 * Chooses a decode sample size for photo bytes from the dimensions reported by
 * getImage().getBasicInfo, returning 1 whenever they can't be read.
 */
package app.landscape.nightview

import math.MathUtils
import app.core.FlagSimulator
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object PhotoSizeCalculator {
    fun getSampleSize(photoByteArray: ByteArray): Int {
        val basicInfo = intArrayOf(0, 0, 0)
        if (!FlagSimulator.instance.getImage().getBasicInfo(photoByteArray, basicInfo)) {
            return 1
        }

        // The limit is 1920, so a 3000-wide photo gives floor(1.56) = 1 before the power-of-two
        // step; results are capped at 16.
        val largestSide = max(1080, 1920).toFloat()
        val sampleSize = floor((basicInfo[0] / largestSide).toDouble()).toInt()
        val power = MathUtils.ceilPowerOfTwo(sampleSize)
        return min(power, 16)
    }

    fun getSampleSizeForSize(photoByteArray: ByteArray, expectedWidth: Int, expectedHeight: Int): Int {
        val dimensions = intArrayOf(0, 0, 0)
        if (!FlagSimulator.instance.getImage().getBasicInfo(photoByteArray, dimensions)) {
            return 1
        }

        // Photos smaller than expected in either dimension get 1; e.g. 2500 wide for 1000 expected
        // gives roundToInt(2.5) = 3 before power-of-two rounding.
        if (dimensions[1] < expectedHeight || dimensions[0] < expectedWidth) {
            return 1
        }

        val scaleFactor = dimensions[0].toFloat() / expectedWidth.toFloat()
        val sampleSize = scaleFactor.roundToInt()
        return MathUtils.roundToPowerOfTwo(sampleSize, false)
    }
}
