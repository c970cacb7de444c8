/*
 * Layout ids are held as non-final public static ints. The first five come from the generated
 * R.layout class, and the remaining nine are literal values.
 */
package app.permission;

/**
 * Android layout ids
 */
@SuppressWarnings("unused")
public abstract class LayoutIds {
    public static int locationPropertiesActivity = yo.app.R.layout.location_properties_activity;
    public static int locationPickerActivity = yo.app.R.layout.location_picker_activity;
    public static int homeItem = yo.app.R.layout.location_search_home_item;
    public static int locationItem = yo.app.R.layout.location_search_result_item;
    public static int bannerItem = yo.app.R.layout.location_search_banner_item;
    /**
     * From here on the ids are literals, so they keep their written values when R is regenerated,
     * unlike the five fields above.
     */
    public static int layoutA = 2131558661;
    public static int layoutB = 2131558662;
    public static int layoutC = 2131558663;
    public static int layoutD = 2131558665;
    public static int layoutE = 2131558666;
    public static int layoutF = 2131558667;
    public static int layoutG = 2131558668;
    public static int layoutH = 2131558671;
    public static int layoutI = 2131558870;
}
