package app.android

import android.widget.Toast

/** Toast helpers. */
object ToastUtils {
    /** The Toast duration for a message: LENGTH_LONG for a long one, else LENGTH_SHORT. */
    @JvmStatic
    fun toToastLength(isLong: Boolean): Int = if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
}
