/*
 * Resolves a density value and a tablet flag for this device once, at object initialization. It
 * matches Build.MODEL against a table, with some entries also keyed on Build.MANUFACTURER, and
 * falls back to the display's dpi when nothing matches. The checks are independent ifs, so when
 * several match, the last one wins. isTv comes from the package manager's leanback feature during
 * the same initialization.
 */
package app.base2

import android.content.pm.PackageManager
import android.os.Build
import app.android.DeviceUtils
import v4.AppContext
import java.util.Locale

object DeviceProfile {
    /**
     * Set only by computeDensity() in the init block, before any getter can run.
     */
    private var density: Int = -1
    private var tablet = false
    private var resolvedDensity: Int = -1

    init {
        computeDensity()
    }

    /**
     * Returns the value fixed at initialization; nothing shown changes it afterwards.
     */
    @JvmStatic
    fun getDensity(): Int {
        return density
    }

    fun isTablet(): Boolean {
        return tablet
    }

    /** The device is a TV set: it declares the leanback (Android TV) feature. */
    @JvmField
    val isTv: Boolean = AppContext.instance.context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

    /**
     * Stores and returns the resolved density; isTablet becomes true only for some matches and
     * stays false otherwise.
     */
    private fun computeDensity(): Int {
        var isTablet = false

        var density = -1

        val model = Build.MODEL
        val m = Build.MANUFACTURER
        if ("HTC Incredible S" == model) {
            density = 78
            isTablet = true
        }
        if ("HTC One X" == model) {
            density = 110
            isTablet = true
        }
        if ("HTC One_M8" == model) {
            density = 310
            isTablet = true
        }

        if ("ME173X" == model) {
            density = 130
        }
        if ("SPH-M820-BST" == model) {
            density = 80
            isTablet = true
        }
        if ("SPH-L720" == model) {
            density = 170
            isTablet = true
        }
        if ("SM-A510" == model) {
            density = 270
        }
        if ("SM-G930F" == model) {
            density = 460
        }
        if ("SM-P601" == model) {
            density = 60
        }
        if ("SM-N900" == model || "SM-N900A" == model) {
            density = 400
        }
        if ("SM-N910F" == model) {
            density = 520
        }
        if ("SM-N9005" == model) {
            density = 320
        }
        if ("SM-S890L" == model) {
            density = 130
        }
        if ("SM-T705" == model) {
            density = 175
        }

        if ("C5170" == model || "C5155" == model) {
            density = 66
        }

        if ("\u04216603" == model) {
            density = 340
        }

        // These comparisons ignore case, unlike the exact matches above.
        if ("GT-I9190".equals(model, ignoreCase = true)) {
            density = 150
        }
        if ("GT-I930".indexOf(model) != -1) {
            density = 210
        }
        if ("GT-I9505".equals(model, ignoreCase = true)) {
            density = 290
        }
        if ("GT-N7000".equals(model, ignoreCase = true)) {
            density = 200
        }
        if ("GT-N7100".equals(model, ignoreCase = true)) {
            density = 170
        }
        if ("IQ238" == model) {
            density = 90
            isTablet = true
        }
        // Short model names count only together with the given manufacturer.
        if ("M1" == model && "HT" == m) {
            density = 90
        }
        if ("ALCATEL ONE TOUCH 7047D" == model && "TCT" == m) {
            density = 100
        }
        if ("Philips W3500" == model && "Philips" == m) {
            density = 100
        }
        if ("K01A" == model && "asus" == m) {
            density = 120
        }
        if ("MT13" == model) {
            density = 190
        }
        if ("Lenovo K900_ROW".equals(model, ignoreCase = true)) {
            density = 260
        }
        if ("Lenovo A7000-a".equals(model, ignoreCase = true)) {
            density = 200
        }
        if ("A1-840FHD" == model) {
            density = 285
        }
        if ("D6653" == model) {
            density = 105
        }
        if ("D6503" == model) {
            density = 420
        }
        if ("ZTE V807" == model) {
            density = 70
        }
        if ("LG-D802" == model) {
            density = 400
        }
        if ("7043K" == model) {
            density = 100
        }
        if ("M353" == model) {
            density = 200
        }
        // The exact "Pixel XL" match comes first; other models containing "pixel" in any case get
        // 654 if they also contain "pro", else 400, and all of them are marked as tablets.
        if ("Pixel XL" == model) {
            density = 470
            isTablet = true
        } else if (model.lowercase(Locale.getDefault())
                .contains("Pixel".lowercase(Locale.getDefault()))
        ) {
            if (model.lowercase(Locale.getDefault())
                    .contains("Pro".lowercase(Locale.getDefault()))
            ) {
                density = 654
                isTablet = true
            } else {
                density = 400
                isTablet = true
            }
        } else if (model.startsWith("Pixel")) {
            density = 400
            isTablet = true
        }
        if ("Android SDK built for x86" == model) {
            density = 400
            isTablet = true
        }
        if ("Nexus 5" == model) {
            density = 460
        }

        // With no match, density is half of densityDpi, truncated, plus the navigation bar height
        // when navigation is on screen; 480 dpi gives 240 before that addition.
        if (density == -1) {
            val context = AppContext.instance.context
            density = (context.resources.displayMetrics.densityDpi * 0.5f).toInt()
            if (DeviceUtils.hasOnScreenNavigation(context)) {
                density += DeviceUtils.getNavigationBarHeight(context).toInt()
            }
        }
        this.density = density
        this.resolvedDensity = density
        tablet = isTablet
        return density
    }
}
