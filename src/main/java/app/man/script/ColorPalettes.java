/*
 * Holds four fixed int tables behind one eagerly created singleton. Each getter hands back the
 * shared static array itself, not a copy, so a caller writing into it changes what every later
 * caller sees.
 */
package app.man.script;

/**
 * Color palettes.
 */
public final class ColorPalettes {
    /**
     * This instance is created before the static block below runs, so the constructor must not
     * read the arrays: at that point they are still null.
     */
    public static final ColorPalettes instance = new ColorPalettes();
    private static final int[] darkColors;
    private static final int[] lightColors;
    private static final int[] accentColors;
    private static final int[] highlightColors;

    public final int[] getLightColors() {
        return lightColors;
    }

    public final int[] getDarkColors() {
        return darkColors;
    }

    public final int[] getAccentColors() {
        return accentColors;
    }

    public final int[] getHighlightColors() {
        return highlightColors;
    }

    private ColorPalettes() {
    }

    static {
        darkColors = new int[]{0, 0, 2827292, 2827292, 2827292, 14598278, 14997663, 6639403, 10190158, 10190158, 8142080, 11103281};
        lightColors = new int[]{15658734, 15658734, 8487040, 13317172, 6263389, 5397657, 3096176, 8037566, 2907772, 15831371, 14845831, 16771943};
        accentColors = new int[]{13684944, 4605766, 4810126, 2570581, 4020028};
        highlightColors = new int[]{15658734, 15658734, 15658734, 15658734, 14007441, 14007441, 12808960};
    }
}
