/*
 * Despite the class name, darkNavigationBar and allowForceDark read yo.app.R.bool; string01 to
 * string03 are literals.
 */
package app.resources2;

public abstract  class StringIds {
	public static int string01 = 2131034121;
	public static int string02 = 2131034124;
	public static int string03 = 2131034125;
	public static int darkNavigationBar = yo.app.R.bool.dark_navigation_bar;
	public static int allowForceDark = yo.app.R.bool.allow_force_dark;
}
