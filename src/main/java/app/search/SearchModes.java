/*
 * Maps each search item type to an icon resource id taken from IconIds or SearchIcons, with NONE
 * giving 0. getModeIcon is the public entry point and only forwards to the private switch.
 */
package app.search;

import kotlin.NoWhenBranchMatchedException;

import app.resources2.IconIds;
import icons.SearchIcons;
import yo.location.ui.mp.search.SearchItem;

public abstract class SearchModes {
    private static final int modeToResId(SearchItem.ItemType mode) {
        // A null mode fails at the switch itself with a NullPointerException.
        switch (mode) {
            case NONE:
                return 0;
            case TARGET:
                return IconIds.targetIcon;
            case GEO_LOCATION:
                return SearchIcons.geoLocationIcon;
            case FAVORITE:
                return SearchIcons.favoriteIcon;
            case RECENT:
                return IconIds.recentIcon;
            case AIRPORT:
                return IconIds.airportIcon;
            case DRAG_HANDLE:
                return SearchIcons.dragHandleIcon;
            // Reached only by an enum constant not listed above; it throws instead of returning a
            // fallback id.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    public static final int getModeIcon(SearchItem.ItemType mode) {
        return modeToResId(mode);
    }
}
