package app.resources2;

/**
 * Theme attribute resource ids; they must match the generated R values of the build.
 */
public abstract  class ThemeAttrIds {
	public static int attr01 = 2130771996;
	public static int attr02 = 2130771997;
	public static int fadeIn = android.R.anim.fade_in;
	public static int fadeOut = android.R.anim.fade_out;
}
