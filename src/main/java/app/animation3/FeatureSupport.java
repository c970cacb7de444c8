package app.animation3;

import android.os.Build;

/**
 * Which platform features this device's API level offers to the animation helpers.
 */
public final class FeatureSupport {
    private FeatureSupport() {
    }

    /** android.transition (scene transitions) came with API 19. */
    public static boolean supportsTransitions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** Vibrator.hasVibrator() came with API 11. */
    public static boolean supportsVibratorCheck() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
