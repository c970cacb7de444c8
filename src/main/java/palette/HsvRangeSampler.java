/*
 * Turns one sampled color into a min/max HSV box. updatePixel converts the color to hue,
 * saturation and value, picks ranges by how saturated the color is, and stores newly allocated min
 * and max arrays that the getters then return. Each call logs the pixel and both bounds.
 */
package palette;

import android.graphics.Color;
import java.util.Arrays;
import v4.Logger;

/**
 * Builds an HSV range around a sampled color.
 */

public class HsvRangeSampler {
    private final float maxLightness;
    private final float minLightness;
    private final float maxHue;
    private final float minHue;
    private final float maxSat;
    private final float minSat;
    private final float maxDelta;
    private final float scale;

    private float[] maxHsv;
    private float[] minHsv;
    private float targetValue;
    private float threshold;
    private float tolerance;
    private final float hueWeight = 0.07f;
    private final float satWeight = 0.2f;
    private final float lightWeight = 0.85f;

    public HsvRangeSampler(int sensitivity) {
        this.maxLightness = 1.0F;
        this.minLightness = 0.0F;
        this.maxSat = 1.0F;
        this.minSat = 0.0F;
        this.maxHue = 360.0F;
        this.minHue = 0.0F;
        this.maxDelta = 10.0F;
        // With the sensitivity of 15 that BitmapColorUtil uses, scale is 0.15 and threshold is
        // 0.075.
        this.scale = sensitivity / 100.0F;
        this.targetValue = 50.0F;
        this.threshold = 0.0F + 0.5F * this.scale;
        this.tolerance = 0.2F;
    }

    private void updateRange(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float h = hsv[0];
        float s = hsv[1];
        float v = hsv[2];
        Logger.e("pixel h=" + h + ", s=" + s + ", v=" + v);
        float hueRange = 20.0f;
        float satRange = 0.2f;

        // For example, h 100, s 0.1 and v 0.5 give min [60, 0.05, 0.35] and max [140, 0.15, 0.65].
        if ((double)s < 0.2) {
            hueRange = 40.0f;
            satRange = 0.05f;
        }

        float satHigh = Float.NaN;
        float s_threshold = Float.NaN;
        // nearly grey colors: any hue, saturation down to zero
        if ((double)s < 0.06) {
            satRange = 0.06f;
            hueRange = 360.0f;
            s_threshold = 0.0f;
        }
        // NaN marks "not set": only the grey branch sets a lower bound, so every other color gets
        // s minus satRange.
        if (Float.isNaN(s_threshold)) {
            s_threshold = s - satRange;
        }
        if (Float.isNaN(satHigh)) {
            satHigh = s + satRange;
        }

        this.minHsv = new float[3];
        // Hue is clamped, not wrapped: h 350 with a range of 20 gives 330 to 360, leaving hues
        // just above 0 outside the box.
        this.minHsv[0] = Math.max(0.0F, h - hueRange);
        this.minHsv[1] = Math.max(0.0F, s_threshold);
        this.minHsv[2] = Math.max(0.0F, v - 0.15f);

        maxHsv = new float[3];
        maxHsv[0] = Math.min(360.0F, h + hueRange);
        maxHsv[1] = Math.min(1.0F, satHigh);
        maxHsv[2] = Math.min(1.0F, v + 0.15f);
        Logger.e("myMinHsv=" + Arrays.toString(this.minHsv));
        Logger.e("myMaxHsv=" + Arrays.toString(maxHsv));
    }

    /**
     * Null until the first updatePixel; each update replaces the arrays, so arrays returned
     * earlier keep their old bounds.
     */
    public float[] getMaxHsv() {
        return maxHsv;
    }

    public float[] getMinHsv() {
        return minHsv;
    }

    public void updatePixel(int color) {
        updateRange(color);
    }

}
