/*
 * Holds one literal style id and mapStyle, a raw resource.
 */
package app.resources2;

public abstract  class StyleIds {
	public static int style01 = 2131886095;
	public static int mapStyle = yo.app.R.raw.map_style;
}
