/*
 * Averages the colors of a bitmap's top row of pixels and keeps a replaceable, shared
 * HsvRangeSampler.
 */
package palette;

import android.graphics.Bitmap;
import android.graphics.Color;

public abstract class BitmapColorUtil {
    private static HsvRangeSampler sampler = new HsvRangeSampler(15);
    private static int[] hueHistogram = new int[4];
    private static int[] valueHistogram = new int[4];

    /**
     * ARGB-Mittelwert der ersten Pixelzeile.
     */
    public static final int averageColor(Bitmap bitmap) {
        boolean hasAlpha = bitmap.hasAlpha();
        int width = bitmap.getWidth();
        int[] pixels = new int[width];
        // Reads only row 0, one pixel per column, so lower rows never affect the average.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), 1);
        int index = 0;
        int red = 0;
        int green = 0;
        int blue = 0;
        int alpha = 0;

        for (; index < width; ++index) {
            int pixel = pixels[index];
            red += pixel >> 16 & 255;
            green += 255 & pixel >> 8;
            blue += pixel & 255;
            if (hasAlpha) {
                // The unsigned shift keeps alpha in 0..255 even when the pixel int is negative.
                alpha += pixel >>> 24;
            }
        }

        // Integer division truncates, so reds of 10 and 21 average to 15; a bitmap without alpha
        // always reports 255.
        return Color.argb(hasAlpha ? alpha / width : 255, red / width, green / width, blue / width);
    }

    public static void setSampler(HsvRangeSampler newSampler) {
        sampler = newSampler;
    }
}
