/*
 * Renders one day of a forecast row: its name, temperature, weather icon, background and an
 * optional selection marker. buildRemoteViews inflates layoutId, fills the texts and icon, and
 * paints the normal background. It then attaches the click intent, repaints the day view with
 * backgroundColor for a selected visible cell, and finally adds the selector strip. Setters only
 * store values, so they take effect at the next buildRemoteViews.
 */
package forecast;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import app.android.DimenUtils;
import app.widget2.WidgetIconHelper;
import v4.AppContext;
import widget.RemoteViewUtils;
import yo.app.R;
import yo.widget.WidgetController;

public class ForecastDayCell extends ForecastCell {
    protected CharSequence temperatureText;
    public String weatherIcon;
    public boolean iconVisible;

    private int selectedTextColor;

    protected CharSequence dayName;
    /**
     * These are text sizes in dip, applied only when fillDay decides the text must shrink.
     */
    protected int dayNameTextSize = 10;
    protected int temperatureTextSize = 12;
    protected boolean selected;
    private boolean highlighted;


    private boolean useSelectedColor;

    private boolean showSeparator;

    protected int dayIndex = 0;
    /**
     * After dp-to-px conversion this value is compared with dayIndex to decide whether the text
     * shrinks.
     */
    protected int themeIndex = -1;
    protected int backgroundColor;
    /**
     * Added to the icon helper's base resource id to form the default icon id.
     */
    public int iconOffset;
    // Fired when the day cell is clicked
    protected PendingIntent clickIntent;

    public ForecastDayCell() {
        iconVisible = true;
    }

    @Override
    public RemoteViews buildRemoteViews() {

        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

        fillDay(views);

        applyDayBackground(views, selected);

        if (clickIntent != null) {
            views.setOnClickPendingIntent(R.id.day_container, clickIntent);
        }

        // This runs after applyDayBackground, so for a selected cell the day view gets
        // backgroundColor on top of the background set there; hidden cells keep the layout's own
        // background.
        if (selected && !hidden) {
            RemoteViewUtils.setBackgroundColor(views, R.id.day, backgroundColor);
        }

        addSelector(views);

        return views;
    }

    public void setDayName(CharSequence dayName) {
        this.dayName = dayName;
    }

    private void fillDay(RemoteViews views) {
        // Text shrinks when dayIndex is below themeIndex converted from dp to pixels; otherwise
        // the layout's text sizes stay.
        boolean needShrinkText =  dayIndex < DimenUtils.dpToPx(context, themeIndex);

        applyTextColor(views, R.id.day_name);
        views.setTextViewText(R.id.day_name, dayName);
        if (needShrinkText) {
            RemoteViewUtils.setTextSizeDip(views, R.id.day_name, dayNameTextSize);
        }

        views.setTextViewText(R.id.day_temperature, temperatureText);
        // The temperature always uses textColor, unlike the day name, which can switch to
        // selectedTextColor.
        if (!hidden) views.setTextColor(R.id.day_temperature, textColor);
        views.setViewVisibility(R.id.day_temperature, View.VISIBLE);
        if (needShrinkText) {
            RemoteViewUtils.setTextSizeDip(views, R.id.day_temperature, temperatureTextSize);
        }

        boolean showIcon = iconVisible;
        // INVISIBLE rather than GONE keeps the icon's space in the layout, so the other views keep
        // their positions.
        int visibility = (showIcon ? View.VISIBLE : View.INVISIBLE);
        views.setViewVisibility(R.id.day_weather_icon, visibility);
        if (visibility == View.VISIBLE) {
            String iconSet = weatherIcon;
            WidgetIconHelper iconHelper = WidgetIconHelper.INSTANCE;
            // Passed to the icon helper as the default id: the base resource id plus iconOffset.
            int defaultIconId = iconHelper.getIconResId() + iconOffset;
            iconHelper.setIconSet(views, R.id.day_weather_icon, iconSet, defaultIconId);
        }
    }

    protected void applyTextColor(RemoteViews views, int viewId) {
        int color = textColor;
        if (useSelectedColor) {
            color = selectedTextColor;
        }
        // When the cell is hidden no text color is set, which leaves the layout's own colors in
        // place.
        if (!hidden) views.setTextColor(viewId, color);
    }

    public void setSelectedTextColor(int selectedTextColor) {
        this.selectedTextColor = selectedTextColor;
    }

    public void setShowSeparator(boolean showSeparator) {
        this.showSeparator = showSeparator;
    }

    public void setDayIndex(int index) {
        dayIndex = index;
    }

    public void setIconVisible(boolean iconVisible) {
        this.iconVisible = iconVisible;
    }

    public void setThemeIndex(int themeIndex) {
        this.themeIndex = themeIndex;
    }

    public void setClickIntent(PendingIntent clickIntent) {
        this.clickIntent = clickIntent;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setTemperatureText(CharSequence temperatureText) {
        this.temperatureText = temperatureText;
    }

    public void setUseSelectedColor(boolean value) {
        useSelectedColor = value;
    }

    protected final void addSelector(RemoteViews views) {
        // The section is visible when the cell is hidden or updates are enabled, but the selector
        // layout is only inflated and added when updates are enabled.
        RemoteViewUtils.setVisibility(views, R.id.selector_section, hidden || WidgetController.updatesEnabled);
        if (WidgetController.updatesEnabled) {
            Context context = AppContext.getInstance().getContext();
            RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.forecast_widget_day_cell_selector);
            RemoteViewUtils.setVisibleOrInvisible(v, R.id.selector, selected);
            // setColorAttr exists only from API 31, so hidden cells use theme attributes there;
            // every other case tints with textColor.
            if (hidden && Build.VERSION.SDK_INT >= 31) {
                v.setColorAttr(R.id.selector, "setColorFilter", android.R.attr.colorAccent);
                v.setColorAttr(R.id.divider, "setBackgroundColor", android.R.attr.textColorPrimary);
            }
            else {
                RemoteViewUtils.setColorFilter(v, R.id.selector, textColor);
                RemoteViewUtils.setBackgroundColor(v, R.id.divider, textColor);
            }
            views.addView(R.id.selector_section, v);
        }
    }

    protected void applyDayBackground( RemoteViews views, boolean selected ) {
        if (hidden) {
            return;
        }
        int bg = R.id.day;
        // This is the same image path as the header cell: a transparent plain color, alpha scaled
        // to 0..255, and the color made opaque, e.g. 0x117EB1 becomes 0xFF117EB1.
        if (useImage) {
            float a = alpha;
            views.setInt(bg, "setBackgroundColor", 0x00000000);
            int ai = (int) (255 * a);
            RemoteViewUtils.setImageAlpha(views, bg, ai);
            int color = 0xff000000 | this.color;
            RemoteViewUtils.setColorFilter(views, bg, color);
            views.setImageViewResource(bg, imageResId);
            return;
        }
        // Without an image the color goes on the container, not on the day view.
        RemoteViewUtils.setBackgroundColor(views, R.id.day_container, color);
    }
}
