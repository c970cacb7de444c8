package app.widget3;

import yo.app.R;

/**
 * Drawable resource ids shared by screens: the image shown where a location's info failed to load,
 * and the icon of a landscape directory in the landscape organizer.
 */
public abstract  class Drawables {
	public static int errorImage = R.drawable.ic_outline_report_24;
	public static int directoryIcon = R.drawable.ic_browse_landscape;
}
