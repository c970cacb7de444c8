/*
 * View state for one row of the location search lists, keyed by its location id, with flags and
 * texts the rows read for display and menus.
 */
package yo.location.ui.mp.search

import app.state.ViewState
import app.widget3.MenuItem
import weather.Weather

class SearchItem(locationId: String) :ViewState()
{
    var type = ItemType.NONE
    var initialType = ItemType.NONE
    var isCompact: Boolean = false
    var children: List<ViewState> = ArrayList()
    /**
     * Mutable: reassigning it later does not change id, which keeps the value given at
     * construction.
     */
    var locationId = locationId

    init {
        // Sets the ViewState id once, e.g. SearchItem("abc") starts with id "abc".
        id = locationId
    }
    var name: String = ""
    var address: String? = null
    var summary: String? = null
    var subtitle: String? = null
    var description: String? = null
    var weather: Weather? = null
    var timeText: String? = null
    var hint: String? = null
    var menuItems: List<MenuItem> = emptyList()
    var isMenuVisible = false
    var isWeatherLoading = false
    var isDeletable = false
    var isSearchResult = false
    var isHome = false
    var isFavorite = false
    var isRecent = false
    var isGeoLocation = false
    var isSuggestion = false
    /** Whether the row shows its action button. */
    var isActionVisible = false

    override fun getTitle(): String =
        if (enabled) {
            "#home"
        }
        else {
            locationId
        }

    override fun toString(): String {
        // Debug text with the id, name and two of the flags.
        return "$locationId, $name, isFav=$isFavorite, isSug=$isSuggestion"
    }

    enum class ItemType {
        NONE, TARGET, GEO_LOCATION, FAVORITE, AIRPORT, DRAG_HANDLE, RECENT
    }

}
