/*
 * Copies a display-cutout mode into window layout params, with the newer-API lint check suppressed
 * for the class.
 */
package app.debug;

import android.annotation.SuppressLint;
import android.view.WindowManager;

@SuppressLint("NewApi")
public abstract class DisplayCutoutUtils {
    public static void setDisplayCutoutMode(WindowManager.LayoutParams params, int cutoutMode) {
        params.layoutInDisplayCutoutMode = cutoutMode;
    }
}
