package scene

import app.flags.PathLocator
import app.flags.ResourceLocator
import rs.lib.mp.pixi.DensityUtils

/**
 * Where the ui atlas of a screen density lies: its bitmap layer (png) and its region table (bin),
 * both under the density's folder, e.g. "xxhdpi/ui.png" and "xxhdpi/ui.bin".
 */
object SceneFactory {
    private fun path(dpi: Int): String = DensityUtils.INSTANCE.getDensityName(dpi) + "/ui"

    /** The atlas bitmap for the density index. */
    fun createLayer(dpi: Int): ResourceLocator = PathLocator(path(dpi) + ".png")

    /** The atlas region table for the density index. */
    fun createBackground(dpi: Int): ResourceLocator = PathLocator(path(dpi) + ".bin")
}
