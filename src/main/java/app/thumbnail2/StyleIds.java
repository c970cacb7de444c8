/*
 * Theme and comment popup style ids from R, held in static fields.
 */
package app.thumbnail2;

import yo.app.R;

public abstract class StyleIds {
	public static int terrapinAppThemeTablet1080 = R.style.TerrapinAppTheme_Tablet1080;
	public static int popupTheme = R.style.CommentPopupTheme;
}
