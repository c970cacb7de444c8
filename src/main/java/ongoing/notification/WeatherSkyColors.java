package ongoing.notification;

import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.part.WeatherSky;

/**
 * The sky colour of a forecast cell in the notification's time bar: the cell's weather is reduced
 * to a sky kind (its weather id), and each kind has a day and a night colour.
 */
public final class WeatherSkyColors {
    public static final int CLEAR = 1;
    public static final int PARTLY_CLOUDY = 2;
    public static final int CLOUDY = 3;
    public static final int OVERCAST = 4;
    public static final int RAIN = 5;
    public static final int SNOW = 6;
    public static final int THUNDERSTORM = 7;

    /** Opaque colours, indexed by weather id; index 0 is unused. */
    private static final int[] DAY = {0, 0xFF4A90D9, 0xFF6A9FD0, 0xFF8AA4BC, 0xFF9AA3AD, 0xFF6E7B88, 0xFFB4C0CC, 0xFF4E5663};
    private static final int[] NIGHT = {0, 0xFF0D1B3A, 0xFF16233F, 0xFF1F2A3D, 0xFF262C36, 0xFF1E242C, 0xFF2E3540, 0xFF15181E};

    private WeatherSkyColors() {
    }

    /** Storms and precipitation come before the cloud cover; unknown clouds count as clear. */
    public static int getWeatherId(MomentWeather weather) {
        WeatherSky sky = weather.sky;
        if (sky.thunderstorm.have()) return THUNDERSTORM;
        if (sky.precipitation.isSnow()) return SNOW;
        if (sky.precipitation.isPrecipitation()) return RAIN;
        String clouds = sky.clouds.getValue();
        if ("overcast".equals(clouds)) return OVERCAST;
        if ("mostlyCloudy".equals(clouds)) return CLOUDY;
        if ("partlyCloudy".equals(clouds) || "fair".equals(clouds)) return PARTLY_CLOUDY;
        return CLEAR;
    }

    /** An id outside the known kinds gets the clear sky's colour. */
    public static int getColor(int weatherId, boolean night) {
        int id = weatherId >= CLEAR && weatherId <= THUNDERSTORM ? weatherId : CLEAR;
        return night ? NIGHT[id] : DAY[id];
    }
}
