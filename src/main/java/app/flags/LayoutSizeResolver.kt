/*
 * Maps the screen to a size bucket by finding the first DensityUtils density scale whose product
 * with a coefficient exceeds the screen's shorter side. Production builds use 460 and dev mode
 * 950. Other builds use 780 or 700 on screens under 8 inches, depending on the aspect ratio, and
 * 950 otherwise. getDpi keeps the first result that DpiProvider returns.
 */
package app.flags

import android.content.Context
import app.android.DeviceUtils
import rs.lib.mp.pixi.DensityUtils

object LayoutSizeResolver {

    /**
     * Computed on the first getDpi call and kept for the process, so later rotations or resizes do
     * not change it.
     */
    private val dpiLazy = lazy(DpiProvider)

    fun getDpi(): Int {
        return dpiLazy.value
    }

    fun getSizeBucket(context: Context): Int {
        return computeSizeBucket(context)
    }

    /**
     * Example: a 1080-pixel shorter side with coefficient 700 stops at the first index whose scale
     * exceeds about 1.54, since 1.54 × 700 ≈ 1080.
     */
    private fun computeSizeBucket(context: Context): Int {
        val scaleCoef: Float
        if (AppBuildInfo.isProduction()) {
            scaleCoef = 460F
            return getBucketForScale(scaleCoef)
        } else if (AppBuildInfo.isDevMode()) {
            return getDefaultBucket()
        } else {
            if (DeviceUtils.getScreenDiagonalInches(context) < 8.0) {
                // Taking the larger of both ratios makes the aspect at least 1 in either
                // orientation: 1920×1200 gives 1.6 and so 700, while 2048×1536 gives 1.33 and so
                // 780.
                scaleCoef = if (kotlin.math.max(
                        (AppBuildInfo.screenWidth.toDouble() / AppBuildInfo.screenHeight.toDouble()),
                        (AppBuildInfo.screenHeight.toDouble() / AppBuildInfo.screenWidth.toDouble())
                    ) < 1.5) {
                    780F
                } else {
                    700F
                }
                return getBucketForScale(scaleCoef)
            } else {
                return getDefaultBucket()
            }
        }
    }

    /**
     * The same search as getBucketForScale with a coefficient of 950.
     */
    private fun getDefaultBucket(): Int {
        val minSide = kotlin.math.min(AppBuildInfo.screenWidth, AppBuildInfo.screenHeight).toFloat()
        val densityScales = DensityUtils.INSTANCE.getDensityScales()
        val len = densityScales.size
        for (i in 0..<len) {
            if (minSide < densityScales[i] * 950F) {
                return i
            }
        }
        // Returned when no scale is large enough, whatever the number of scales.
        return 5
    }

    private fun getBucketForScale(scaleCoef: Float): Int {
        val minSide = kotlin.math.min(AppBuildInfo.screenWidth, AppBuildInfo.screenHeight).toFloat()
        val densityScales = DensityUtils.INSTANCE.getDensityScales()
        val len = densityScales.size
        for (i in 0..<len) {
            if (minSide < densityScales[i] * scaleCoef) {
                return i
            }
        }
        return 5
    }

}
