/*
 * Mutable holder for an Android WallpaperColors value, which stays null until setColors is called.
 */
package rs.lib.mp.pixi;

import android.app.WallpaperColors;

public final class WallpaperColorsHolder {
    private WallpaperColors colors;

    public final WallpaperColors getColors() {
        return colors;
    }

    public final void setColors(WallpaperColors value) {
        colors = value;
    }
}
