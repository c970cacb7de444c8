/*
 * Two literal attribute ids plus animation ids: fragment enter and exit and notification in and
 * out from yo.app.R.anim, and the platform fade animations.
 */
package app.resources2;

public abstract  class ThemeAttrIds {
	public static int attr01 = 2130771996;
	public static int attr02 = 2130771997;
	public static int enterAnimation = yo.app.R.anim.fragment_enter;
	public static int exitAnimation = yo.app.R.anim.fragment_exit;
	public static int fadeIn = android.R.anim.fade_in;
	public static int fadeOut = android.R.anim.fade_out;
	public static int notificationIn = yo.app.R.anim.notification_in;
	public static int notificationOut = yo.app.R.anim.notification_out;
}
