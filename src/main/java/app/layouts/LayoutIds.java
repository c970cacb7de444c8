package app.layouts;

import yo.app.R;

/**
 * Layout resource ids of the weather type list.
 */
public abstract class LayoutIds {
    public static int weatherItem = R.layout.weather_item;
}
