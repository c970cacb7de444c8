package app.valrefen;

import yo.lib.mp.model.weather.WeatherInterval;
import yo.lib.mp.model.yodata.YoNumber;

/**
 * Helper that extracts temperature data from a `WeatherInterval`.
 */
abstract public class TemperatureExtractor {
    /**
     * Extracts temperature from a weather interval.
     *
     * @param interval The weather interval object.
     * @return A Float representing the temperature, or `null` if not available.
     */
    public static final Float getIntervalTemperature(WeatherInterval interval) {
        // Returns null rather than NaN, so callers must handle a missing temperature.
        return findTemperature(interval);
    }

    private static final Float findTemperature( WeatherInterval interval) {
        YoNumber temperature = interval.getWeather().temperature;
        // A NaN value becomes null; any other value is boxed as is.
        return temperature.isNan() ? null : temperature.getValue();
    }
}
