/*
 * Holds eight theme color property names; getKeys returns the same array object on every call, so
 * all callers share one instance.
 */
package app.theme;

public abstract class ThemeColorKeys {
    private static final String[] KEYS = new String[] {
        "alpha",
        "color",
        "backgroundAlpha",
        "backgroundColor",
        "minorColor",
        "darkBackgroundAlpha",
        "darkBackgroundColor",
        "highlightColor"
    };

    public static final String[] getKeys() {
        return KEYS;
    }
}
