/*
 * Builds a color set for a display mode: "day" and "night" fill background, text and accent
 * colors, while any other mode sets only a transparent background and leaves text and accent null.
 * From Android 12 (API level S) on, every mode gets the "default" colors.
 */
package app.futures;

import android.graphics.Color;

public class ColorScheme {
    public final String mode;
    public Integer backgroundColor;
    public Integer textColor;
    public Integer accentColor;

    private ColorScheme(String mode) {
        this.mode = mode;
    }

    public static ColorScheme forMode(String rawMode) {
        // The scheme is created before the override below, so mode keeps the requested name even
        // when the default colors are applied.
        ColorScheme scheme = new ColorScheme(rawMode);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // System override
            rawMode = "default";
        }
        switch (rawMode) {
            case "default":
                scheme.backgroundColor = Color.TRANSPARENT;
                break;
            case "day": {
                scheme.backgroundColor = Color.WHITE;
                scheme.textColor = 0xde000000;
                scheme.accentColor = 0x8a000000;
                break;
            }
            case "night": {
                scheme.backgroundColor = Color.BLACK;
                scheme.textColor = Color.WHITE;
                scheme.accentColor = 0xb3ffffff;
                break;
            }
            default: {
                scheme.backgroundColor = Color.TRANSPARENT;
            }
        }
        return scheme;
    }
}
