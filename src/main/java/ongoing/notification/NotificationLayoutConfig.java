package ongoing.notification;

/**
 * Layout and colours of the forecast row in the expanded ongoing notification, filled by
 * OngoingNotification and read by GrandpaController when it builds the row.
 */
public class NotificationLayoutConfig {
    /** Container layout holding the forecast_row1 and timeBar_row rows. */
    public int layout;
    public int liveDayCellLayout;
    public int dayCellLayout;
    public int timeCellLayout;
    public boolean showTitle = true;
    public boolean showDayNames = true;
    /** The first cell shows the current weather (live) instead of the first forecast day. */
    public boolean showCurrentWeather = true;
    /** Colour of the selected cell and of weekend day names. */
    public int baseColor;
    /** Name of the theme colour attribute the cells are drawn with ("color", "colorBright"). */
    public String colorAttr = "color";
    /** Null keeps the layout's own background. */
    public Integer backgroundColor;
    /** Text colour of the cells; null falls back to fallbackColor. */
    public Integer secondaryColor;
    public int fallbackColor;
}
