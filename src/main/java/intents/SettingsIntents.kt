package intents

import android.content.Intent
import app.android.BundleMapper
import app.core.ActivityProvider
import app.util2.ArgsBundle

/**
 * Intents for the screens that the location weather settings open: the current weather provider
 * screen (primary) and the forecast provider screen (secondary), each given the arguments (the
 * location id) as extras. The screens are named by class name, so this file does not depend on
 * their classes.
 */
object SettingsIntents {
    private const val CURRENT_WEATHER_SETTINGS = "yo.weather.ui.mp.CurrentWeatherSettingsActivity"
    private const val FORECAST_WEATHER_SETTINGS = "yo.weather.ui.mp.ForecastWeatherSettingsActivity"

    @JvmStatic
    fun createPrimaryIntent(args: ArgsBundle?): Intent = create(CURRENT_WEATHER_SETTINGS, args)

    @JvmStatic
    fun createSecondaryIntent(args: ArgsBundle?): Intent = create(FORECAST_WEATHER_SETTINGS, args)

    private fun create(className: String, args: ArgsBundle?): Intent {
        val intent = Intent().setClassName(ActivityProvider.context, className)
        if (args != null) intent.putExtras(BundleMapper.toBundleOrThrow(args.toMap()))
        return intent
    }
}
