/*
 * Toolbar background and hint color resource ids, held in mutable static fields.
 */
package app.thumbnail2;

import yo.app.R;

public abstract class ColorIds {
	public static int toolbarBackground = R.color.toolbar_background;
	public static int hint = R.color.hint;
}
