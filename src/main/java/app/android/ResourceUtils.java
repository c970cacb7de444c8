/*
 * Reads a dimension resource and converts its pixel value to dp, rounding to the nearest int.
 */
package app.android;

import android.content.res.Resources;

public abstract class ResourceUtils {
  public static int getDimensionDp(Resources resources, int resId) {
    return Math.round(resources.getDimension(resId) / resources.getDisplayMetrics().density);
  }
}
