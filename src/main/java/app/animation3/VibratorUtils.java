package app.animation3;

import android.content.Context;
import android.os.Vibrator;

public abstract class VibratorUtils {
  /**
   * Returns whether the device has a vibrator. Where the hardware check is not supported,
   * only checks that the vibrator system service exists.
   */
  public static boolean hasVibrator2(Context context) {
    // Where the hardware check is available this throws if the service lookup returns null.
    if (FeatureSupport.supportsVibratorCheck()) {
      return ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).hasVibrator();
    }

    // Only proves the service exists, not that hardware is present.
    return context.getSystemService(Context.VIBRATOR_SERVICE) != null;
  }
}
