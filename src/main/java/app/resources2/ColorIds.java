/*
 * Color resource ids: named fields point at generated yo.app.R.color constants, while numbered
 * fields hold integer literals. All fields are public static and non-final, so any code can
 * reassign them and none can serve as a switch case label.
 */
package app.resources2;

public abstract  class ColorIds {
	public static int toolbarItemBackground = yo.app.R.color.toolbar_item_background;
	public static int menuIcon = yo.app.R.color.menu_icon;
	public static int purchaseLink = yo.app.R.color.purchase_link;
	public static int purchaseLinkNight = yo.app.R.color.purchase_link_night;
	/**
	 * color01 through color11 are not linked to R, so they keep their literal values whatever R
	 * holds.
	 */
	public static int color01 = 2131099729;
	public static int color02 = 2131099734;
	public static int color03 = 2131100514;
	public static int color04 = 2131100515;
	public static int color05 = 2131100525;
	public static int color06 = 2131100531;
	public static int color07 = 2131100549;
	public static int color08 = 2131100571;
	public static int color09 = 2131100573;
	public static int color10 = 2131100576;
	public static int color11 = 2131100586;
	public static int progressBackground = yo.app.R.color.progress_background;
	public static int thumb_tint = yo.app.R.color.thumb_tint;
	public static int notificationTint = yo.app.R.color.notification_tint;
	public static int iconTint = yo.app.R.color.overflow_menu_icon_tint;
	public static int panel = yo.app.R.color.panel;
	public static int progress = yo.app.R.color.progress;
}
