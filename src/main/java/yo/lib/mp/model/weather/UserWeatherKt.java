/*
 * Weather ids a user can report, with a default expiry and an id-to-label table. Each of the seven
 * ID_WEATHER_ constants is a key in idToDescription, so a new id needs a new map entry to get a
 * label.
 */
package yo.lib.mp.model.weather;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import java.util.Map;

public final class UserWeatherKt {
    private static final String KEY_WEATHER = "weather";
    private static final String KEY_WEATHER_ID = "weatherId";
    private static final String KEY_EXPIRATION_AGE_MS = "expirationAgeMs";
    private static final String KEY_GMT_OBSERVED = "gmtObserved";
    public static final String ID_WEATHER_CLEAR = "clear";
    public static final String ID_WEATHER_PARTLY_CLOUDY = "partlyCloudy";
    public static final String ID_WEATHER_OVERCAST = "overcast";
    public static final String ID_WEATHER_RAIN = "rain";
    public static final String ID_WEATHER_SNOW = "snow";
    public static final String ID_WEATHER_SNOW_AND_RAIN = "snowAndRain";
    public static final String ID_WEATHER_THUNDERSTORM = "thunderstorm";
    /**
     * 15 * 60 * 1000 = 900,000 ms, that is 15 minutes; the L suffix makes the product a long.
     */
    private static final long EXPIRATION_AGE_DEFAULT = 15 * 60 * 1000L;
    /**
     * Holds exactly seven entries, one for each ID_WEATHER_ id; "snowAndRain" is shown as "Sleet",
     * while the other labels follow their ids.
     */
    static final Map<String, String> idToDescription = MapsKt.mapOf(
            TuplesKt.to(ID_WEATHER_RAIN, "Rain"),
            TuplesKt.to(ID_WEATHER_SNOW, "Snow"),
            TuplesKt.to(ID_WEATHER_SNOW_AND_RAIN, "Sleet"),
            TuplesKt.to(ID_WEATHER_OVERCAST, "Overcast"),
            TuplesKt.to(ID_WEATHER_PARTLY_CLOUDY, "Partly Cloudy"),
            TuplesKt.to(ID_WEATHER_CLEAR, "Clear"),
            TuplesKt.to(ID_WEATHER_THUNDERSTORM, "Thunderstorm")
    );
}
