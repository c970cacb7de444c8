/*
 * Singleton lookup from a density index 0 to 5 to a scale factor and a bucket name, using two
 * parallel six-entry tables.
 */
package rs.lib.mp.pixi;

public final class DensityUtils {
    public static final DensityUtils INSTANCE = new DensityUtils();
    private static final float[] DENSITY_SCALES = {0.75f, 1.0f, 1.5f, 2.0f, 3.0f, 4.0f};
    private static final String[] DENSITY_NAMES = {"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};

    private DensityUtils() {
    }

    public final float getDensityScale(int densityIndex) {
        // Out-of-range indexes fall back to scale 1.0: for example 6 or -1 give 1.0, while 2 gives
        // 1.5.
        if (densityIndex < 0 || densityIndex >= 6) return 1.0f;
        return DENSITY_SCALES[densityIndex];
    }

    public final String getDensityName(int densityIndex) {
        // Only -1 is handled here; any other index outside 0..5 throws
        // ArrayIndexOutOfBoundsException.
        if (densityIndex == -1) {
            return "?";
        }
        return DENSITY_NAMES[densityIndex];
    }

    public final float[] getDensityScales() {
        return DENSITY_SCALES;
    }

    public final String[] getDensityNames() {
        return DENSITY_NAMES;
    }
}
