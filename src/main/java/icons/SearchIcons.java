package icons;

/**
 * Drawable ids of the location search row icons.
 */
public abstract class SearchIcons {
    public static int geoLocationIcon = yo.app.R.drawable.ic_location_current;
    public static int favoriteIcon = yo.app.R.drawable.ic_search_favorite;
    public static int dragHandleIcon = yo.app.R.drawable.ic_search_drag_handle;
}
