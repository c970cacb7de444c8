/*
 * Maps string image ids used by shared model code to Android drawable resource ids. get throws
 * when an id is absent, so every id passed to it must have an entry here; callers that want a
 * nullable lookup can read map directly.
 */
package yo.lib.mp.model.ui

import yo.lib.mp.model.mp.R

object AndroidImages {

    /**
     * Keys are looked up exactly as spelled and often differ from the drawable names. For example,
     * "eiffel_tower" resolves to author_landscape_512 and "paris" to paris_original.
     */
    val map: Map<String, Int> = mapOf(
		"location_city" to R.drawable.ic_location_city_grey_24dp,
        "report_weater" to R.drawable.ic_report_weather_gray,
        "landscape" to R.drawable.ic_landscape_gray600_24dp,
        "cloud_queue_grey" to R.drawable.ic_cloud_queue_grey_24dp,
        "map_grey" to R.drawable.ic_map_grey600_24dp,
        "radar_grey" to R.drawable.ic_radar_grey600_24dp,
        "settings" to R.drawable.ic_settings_vector_grey600_24dp,
        "share" to R.drawable.ic_share_grey600_24dp,
        "wallpaper" to R.drawable.ic_now_wallpaper_grey600_24dp,
        "heart" to R.drawable.ic_heart_outline_grey600_24dp,
        "ambulance" to R.drawable.ic_ambulance,
        "yowindow_circle" to R.drawable.ic_yowindow_circle_icon,
        "yowindow_square" to R.drawable.ic_yowindow_24,
        "fillwords" to R.drawable.fillwords_72x72,
        "send" to R.drawable.ic_send_grey600_24dp,
        "egg_hunt_welcome" to R.drawable.egg_hunt_512,
        "sber_gradient" to R.drawable.sber_gradient,
        "venice_water" to R.drawable.venice_water,
        "radar_preview" to R.drawable.radar_preview,
        "all_landscapes_available" to R.drawable.all_landscapes_available,
        "open_any_landscape" to R.drawable.open_any_landscape,
        "temperature_status" to R.drawable.temperature_status,
        "new_york_no_ads" to R.drawable.new_york_no_ads,
        "notification_forecast" to R.drawable.notification_forecast,
        "ocean_promo_512" to R.drawable.ocean_promo_512,
        "station_promo_512" to R.drawable.station_promo_512,
        "eiffel_tower" to R.drawable.author_landscape_512,
        "paris" to R.drawable.paris_original,
        "gidromet_logo" to R.drawable.gidromet_logo,
        "info_outline" to R.drawable.information_outline,
        "alert_outline" to R.drawable.alert_outline,
        "alert_flood" to R.drawable.alert_flood,
        "alert_fire" to R.drawable.alert_fire,
        "alert_frost" to R.drawable.alert_frost,
        "alert_storm" to R.drawable.alert_storm,
        "alert_thunderstorm" to R.drawable.alert_thunderstorm,
        "alert_wind" to R.drawable.alert_wind,
        "alert_rain" to R.drawable.alert_rain,
        "alert_snow" to R.drawable.alert_snow,
        "alert_mist" to R.drawable.alert_mist,
	)

    fun get(id: String) : Int {
    	// An unknown id fails at once with an IllegalStateException that names the id, instead of
    	// yielding a default resource id.
    	return map[id] ?: throw IllegalStateException("$id missing")
    }
}
