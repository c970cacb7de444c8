/*
 * Exposes the label view id from the app's R class as a static field.
 */
package app.startup3;

import yo.app.R;

public abstract class ResourceIds {

    public static int labelResId = R.id.label;
}
