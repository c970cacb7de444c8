package app.ui2;

import yo.app.R;

/**
 * Layout ids of the station screens.
 */
public abstract class Layouts {
    public static int stationsMapActivity = R.layout.stations_map_activity;
}
