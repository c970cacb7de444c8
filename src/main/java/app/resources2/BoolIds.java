package app.resources2;

/**
 * Bool resource ids (res/values/bools.xml): the theme flag of the default notification theme, whether the
 * stations map and the radar map load their own map style, whether comment popups take the popup theme,
 * and whether the layout runs right to left.
 */
public abstract  class BoolIds {
	public static int defaultThemeFlag = 2131034112;
	public static int useMapStyle = 2131034113;
	public static int themedPopup = 2131034115;
	public static int rtl = 2131034118;
	public static int customMapStyle = 2131034119;
}
