/*
 * Neither method clamps its result, so inputs far below 12 give zero or negative factors.
 */
package app.man.script;

/**
 * Linear scale curves around the value 12.
 */
public final class TextScaleCurves {
    public static final TextScaleCurves instance = new TextScaleCurves();

    /**
     * The slope is 0.02 per unit, so 20 gives 1.16; scaleLarge uses 0.05 per unit, so 20 gives 1.4
     * there.
     */
    public final float scaleSmall(float value) {
        return (float)1 + ((float)-12 + value) * 0.16F / (float)8;
    }

    public final float scaleLarge(float value) {
        return 1.0F + (-12.0F + value) * 0.4F / (float)8;
    }

    private TextScaleCurves() {
    }
}
