/*
 * Named color constants for the UI, held as static int fields on a holder that cannot be built
 * outside, with one shared INSTANCE. Several names share one value: ALERT_EXTREME, HOLIDAY_RED and
 * ATTENTION_RED are equal, as are ALERT_MODERATE and BRAND_COLOR, and ALERT_SEVERE and
 * DARK_ORANGE.
 */
package yo.lib.mp.model.ui;

public final class YoColor {
    public static final int ALERT_MINOR = 0x69B3C5;
    public static final int ALERT_MODERATE = 0x117EB1;
    public static final int ALERT_SEVERE = 0xC67711;
    public static final int ALERT_EXTREME = 0xAF1900;
    public static final int HEART_COLOR = 0xED4956;
    public static final int HOLIDAY_RED = 0xAF1900;
    public static final int OUTDATED_WEATHER_COLOR = 0x813D01;
    public static final int ATTENTION_RED = 0xAF1900;
    public static final int ERROR_COLOR = 0xe21d1d;
    public static final int ERROR_COLOR_NOT_PROVIDED = 0x5a5a5a;
    public static final int DARK_ORANGE = 0xC67711;
    public static final int NEW_FEATURE_COLOR = 0x03AA1A;
    public static final int GREEN_HIGHLIGHT = 0x6A9343;
    public static final int GREEN_DARK_HIGHLIGHT = 0x355219;
    public static final int PWS_DATA_COLOR = 0x2643;
    public static final int UI_BUTTON_COLOR = 0x4B8AC5;
    /**
     * An alias, so it changes whenever GREEN_HIGHLIGHT does.
     */
    public static final int HIGHLIGHT = YoColor.GREEN_HIGHLIGHT;
    public static final int BRAND_COLOR = 0x117EB1;
    public static final int SALE_HIGHLIGHT = 0xFFA70D;
    public static final int FOCUS_DAY = 0x2B6794;
    public static final int FOCUS_NIGHT = 0x1B3853;
    public static final int CALENDAR_WEATHER = 0xD1D5E7;
    public static final int LIVE = 0x2FA900;
    /**
     * Single shared instance; the private constructor keeps it the only one.
     */
    public static final YoColor INSTANCE = new YoColor();

    private YoColor() {
    }
}
