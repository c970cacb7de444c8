/*
 * Produces tinted copies of drawables. The resource-id and color-resource helpers resolve their
 * ids through ContextCompat and pass the result into tintDrawable. tintDrawable tints a mutated
 * wrapper and returns a new drawable built from its constant state.
 */
package app.android;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public abstract class DrawableUtils {
  public static final Drawable tintDrawable(Drawable drawable, int color) {
    // mutate() stops the tint from spreading to other drawables that share this drawable's state.
    Drawable wrapped = DrawableCompat.wrap(drawable).mutate();

    DrawableCompat.setTint(wrapped, color);

    // Hand out a fresh drawable built from the tinted one's constant state.
    return wrapped.getConstantState().newDrawable();
  }

  public static final Drawable getTintedDrawable(Context context, int drawableResId, int color) {
    return tintDrawable(ContextCompat.getDrawable(context, drawableResId), color);
  }

   public static Drawable getTintedDrawableFromColorRes(Context context,  int drawableResId,  int colorRes) {
    return getTintedDrawable(context, drawableResId, ContextCompat.getColor(context, colorRes));
  }
}
