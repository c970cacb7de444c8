/*
 * Holds the current WallpaperColors and dispatches changeEvent with the new value whenever it
 * changes, whether it is set from three colors or from a texture's holder.
 */
package landscape2

import android.app.WallpaperColors
import android.graphics.Color
import android.os.Build
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.WallpaperColorsHolder

class WallpaperColorHolder {
    val changeEvent = EventDispatcher()
    var colors: WallpaperColors? = null
        set(value) {
            // Equal values are ignored, so assigning the same colors again fires no event.
            if (field == value) return
            field = value
            changeEvent.dispatch(value)
        }

    fun updateFromMpColors(mpColors: MpColors) {
        // The three-Color WallpaperColors constructor needs API 27; on older versions this call
        // leaves colors unchanged.
        if (Build.VERSION.SDK_INT >= 27) {
            colors = WallpaperColors(Color.valueOf(mpColors.primary), Color.valueOf(mpColors.secondary), Color.valueOf(mpColors.tertiary))
        }
    }

    fun updateFromTexture(textureExtra: WallpaperColorsHolder) {
        colors = textureExtra.colors
    }
}
