/*
 * Wraps the platform WallpaperColors constructor, which requires a non-null primary color;
 * secondary and tertiary may be null.
 */
package landscape2;

import android.app.WallpaperColors;
import android.graphics.Color;

/**
 * WallpaperColors factory
 */
public abstract class WallpaperColorsFactory {
    public static final WallpaperColors create(Color primary, Color secondary, Color tertiary) {
        return new WallpaperColors(primary, secondary, tertiary);
    }
}
