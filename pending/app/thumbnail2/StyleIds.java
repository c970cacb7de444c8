package app.thumbnail2;

/**
 * Style resource id for the tablet theme.
 */
public abstract class StyleIds {
	public static int terrapinAppThemeTablet1080 = R.style.TerrapinAppTheme_Tablet1080;
}
