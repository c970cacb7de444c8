/*
 * Holds a snapshot of a widget's look, built from its settings and widget info by
 * fromWidgetConfig; ForecastTimeViewController reads these fields when it styles cells.
 */
package forecast;

import v4.AppContext;
import yo.widget.WidgetInfo;
import yo.widget.WidgetSettings;

public class WidgetStyle {
    public float alpha;
    public String typeface;
    public boolean roundedCorners;
    public boolean shortLabels;
    public int bgColor;
    public int fontColor;
    public int accentColor;
    public WidgetSettings.WidgetTheme themeType;
    public int iconSize;
    public boolean configured;
    public boolean showHeader;
    public boolean darkTheme;

    public static WidgetStyle fromWidgetConfig(WidgetSettings cfg, WidgetInfo w) {
        WidgetStyle s = new WidgetStyle();
        s.themeType = cfg.getTheme();
        s.alpha = cfg.getBackgroundAlpha();

        int text = cfg.getTextColor();
        s.bgColor = cfg.getBackgroundColor();
        s.fontColor = text;
        // The accent reuses the text color.
        s.accentColor = text;
        s.typeface = cfg.resolveIconSet(AppContext.getInstance().getContext());
        s.roundedCorners = cfg.getRoundedCorners();
        s.iconSize = w.id;
        s.shortLabels = w.isShowControls();
        s.showHeader = cfg.getBoldFont();
        // Always true for styles built here, which switches cells to the image background path.
        s.configured = true;
        // True when the theme is either dark variant; for all other themes, including the device
        // theme, it is false.
        s.darkTheme = s.themeType == WidgetSettings.WidgetTheme.THEME_DARK || s.themeType == WidgetSettings.WidgetTheme.THEME_DARK_COLOR;
        return s;
    }
}
