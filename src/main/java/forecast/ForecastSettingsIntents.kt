package forecast

import android.content.Intent
import v4.AppContext
import yo.weather.ui.mp.ForecastWeatherSettingsActivity

/**
 * Intents that open the weather forecast settings screen: for one location when an id is given
 * (the screen then edits that location's own provider), else for the app-wide forecast provider.
 */
object ForecastSettingsIntents {
    const val EXTRA_LOCATION_ID = "extra_location_id"

    @JvmStatic
    fun createIntent(locationId: String?): Intent {
        val intent = Intent(AppContext.getInstance().getContext(), ForecastWeatherSettingsActivity::class.java)
        if (locationId != null) intent.putExtra(EXTRA_LOCATION_ID, locationId)
        return intent
    }
}
