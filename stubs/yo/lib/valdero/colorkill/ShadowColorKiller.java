package yo.lib.valdero.colorkill;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands for the device-side native library "hsv" that ColorKiller loads in its static block
 * (erasing by HSV similarity), which the first commit does not hold. This Robolectric shadow skips
 * the library load; ColorKiller's native methods then compute nothing, so the yellow marker selects
 * no sky here.
 */
@Implements(ColorKiller.class)
public class ShadowColorKiller {
    @Implementation
    protected static void __staticInitializer__() {
    }
}
