/*
 * Image names for the UI, held as string constants on a holder with one shared INSTANCE. Code
 * looks images up by the string value, not by the constant's name, and the two often differ: MAP
 * and WEATHER end in "_grey", AUTHOR_LANDSCAPE holds "eiffel_tower", and every WARNING_ constant
 * holds a value starting with "alert_". Renaming a constant is therefore harmless, but changing
 * its value changes which image is found.
 */
package yo.lib.mp.model.ui;

public final class YoWindowImages {
    public static final String YOWINDOW_SQUARE = "yowindow_square";
    public static final String YOWINDOW_CIRCLE = "yowindow_circle";
    public static final String FILLWORDS = "fillwords";
    public static final String SHARE = "share";
    public static final String LANDSCAPE = "landscape";
    public static final String PARIS = "paris";
    public static final String VENICE_WATER = "venice_water";
    /**
     * The value names a specific landscape image rather than the constant's name, so resolve by
     * this string.
     */
    public static final String AUTHOR_LANDSCAPE = "eiffel_tower";
    public static final String MAP = "map_grey";
    public static final String WEATHER = "cloud_queue_grey";
    public static final String NOTIFICATION_FORECAST = "notification_forecast";
    public static final String STATION_PROMO_512 = "station_promo_512";
    public static final String OCEAN_PROMO_512 = "ocean_promo_512";
    public static final String SETTINGS = "settings";
    public static final String SEND = "send";
    public static final String PROVIDER_GIDROMET_LOGO = "gidromet_logo";
    /**
     * The value is spelled differently from the constant name, so an image file must carry this
     * exact spelling to be found.
     */
    public static final String REPORT_WEATHER = "report_weater";
    public static final String LOCATION_CITY = "location_city";
    public static final String REFRESH = "refresh";
    public static final String RADAR = "radar_grey";
    public static final String CAKE = "cake";
    public static final String EGG_HUNT = "egg_hunt_welcome";
    /**
     * All the WARNING_ constants up to WARNING_WIND use the "alert_" prefix in their values, not
     * "warning_".
     */
    public static final String WARNING_SNOW = "alert_snow";
    public static final String WARNING_RAIN = "alert_rain";
    public static final String WARNING_MIST = "alert_mist";
    public static final String AMBULANCE = "ambulance";
    public static final String WARNING_THUNDERSTORM = "alert_thunderstorm";
    public static final String WARNING_FROST = "alert_frost";
    public static final String WARNING_FLOOD = "alert_flood";
    public static final String WARNING_STORM = "alert_storm";
    public static final String WARNING_FIRE = "alert_fire";
    public static final String WARNING_WIND = "alert_wind";
    public static final String OPEN_ANY_LANDSCAPE = "open_any_landscape";
    public static final String NEW_YORK_NO_ADS = "new_york_no_ads";
    public static final String RADAR_PREVIEW = "radar_preview";
    public static final String ALL_LANDSCAPES_AVAILABLE = "all_landscapes_available";
    public static final String TEMPERATURE_STATUS = "temperature_status";
    public static final String INFO_OUTLINE = "info_outline";
    public static final String ALERT_OUTLINE = "alert_outline";
    public static final String HEART = "heart";
    public static final String WALLPAPER = "wallpaper";
    public static final String SBER_GRADIENT = "sber_gradient";
    /**
     * Single shared instance; the private constructor keeps it the only one.
     */
    public static final YoWindowImages INSTANCE = new YoWindowImages();

    private YoWindowImages() {
    }
}
