/*
 * Offers a static initialize hook whose body ignores the given context.
 */
package app.context;

import android.content.Context;

public abstract class ContextHelper {
    public static void initialize(Context context) {
    }
}
