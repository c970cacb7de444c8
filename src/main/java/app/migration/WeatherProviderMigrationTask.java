/*
 * Moves the "current" and "forecast" provider ids from the geo location info into WeatherManager,
 * and clears each one on the geo info after copying it. A null id is skipped, so once both are
 * cleared a rerun changes nothing. All the work happens synchronously before finish().
 */
package app.migration;

import rs.lib.mp.task.Task2;

import app.startup.Host;

import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.geo.GeoLocationInfo;
import yo.lib.mp.model.weather.WeatherManager;

public class WeatherProviderMigrationTask extends Task2 {
    @Override
    protected void doStart() {
        LocationManager manager = Host.INSTANCE.getModel().getLocationManager();
        GeoLocationInfo geoLocationInfo = manager.getGeoLocationInfo();
        String providerId = geoLocationInfo.getProviderId("current");
        if (providerId != null) {
            WeatherManager.setProviderId("current", providerId);
            geoLocationInfo.setProviderId("current", null);
        }

        providerId = geoLocationInfo.getProviderId("forecast");
        if (providerId != null) {
            WeatherManager.setProviderId("forecast", providerId);
            geoLocationInfo.setProviderId("forecast", null);
        }

        this.finish();
    }
}
