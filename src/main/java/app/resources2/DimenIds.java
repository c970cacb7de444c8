/*
 * Dimension resource ids, mixing references to yo.app.R.dimen constants with integer literals in
 * dimen01 through dimen12. Fields are public static and non-final, so they are not compile-time
 * constants and can be reassigned at runtime.
 */
package app.resources2;

public abstract  class DimenIds {
	public static int baseMargin = yo.app.R.dimen.base_margin;
	public static int bottomOffset = yo.app.R.dimen.bottom_offset;
	public static int clockRightMargin = yo.app.R.dimen.clock_right_margin;
	public static int dateSpacing = yo.app.R.dimen.date_spacing;
	public static int dimen01 = 2131165265;
	public static int forecastRowMargin = yo.app.R.dimen.forecast_row_margin;
	public static int geoLocationMargin = yo.app.R.dimen.geo_location_margin;
	public static int iconPadding = yo.app.R.dimen.icon_padding;
	public static int preview_padding = yo.app.R.dimen.preview_padding;
	public static int statusBarHeight = yo.app.R.dimen.status_bar_height;
	public static int legendInset = yo.app.R.dimen.legend_inset;
	public static int dimen02 = 2131165292;
	public static int dimen03 = 2131165296;
	public static int dimen04 = 2131165408;
	public static int dimen05 = 2131165425;
	public static int dimen06 = 2131165459;
	/**
	 * AppWidgetPinning's widget picker passes dimen07 to getDimensionPixelSize and uses the result
	 * as the maximum icon height in each list row.
	 */
	public static int dimen07 = 2131165725;
	public static int dimen08 = 2131166391;
	public static int dimen09 = 2131166392;
	public static int dimen10 = 2131166408;
	public static int dimen11 = 2131166409;
	public static int dimen12 = 2131166483;
	public static int itemPaddingLeft = yo.app.R.dimen.item_padding_left;
	public static int itemPaddingRight = yo.app.R.dimen.item_padding_right;
	public static int itemPaddingVertical = yo.app.R.dimen.item_padding_vertical;
	public static int thumbnailCrop = yo.app.R.dimen.thumbnail_crop;
	/**
	 * cellSize and padding read the widget_cell_size and widget_padding entries, whose names
	 * differ from the field names.
	 */
	public static int cellSize = yo.app.R.dimen.widget_cell_size;
	public static int padding = yo.app.R.dimen.widget_padding;
	public static int shadowSize = yo.app.R.dimen.shadow_size;
}
