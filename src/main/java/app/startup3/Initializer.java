/*
 * Declares a component created from a context, along with its list of dependencies.
 */
package app.startup3;

import android.content.Context;

import java.util.List;

public interface Initializer {
    Object create(Context context);

    List dependencies();
}
