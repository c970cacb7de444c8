/*
 * Rewrites stored landscape ids by replacing the path segment "/YoWindow/" with
 * "/YoWindowWeather/". It does this first for every location whose id is a local landscape, then
 * for the geo location. Changed entries are logged and applied one by one, and afterwards the
 * location collection and the location manager are each applied once. The whole rewrite runs
 * synchronously inside doStart, which ends with finish(). doFinish writes the flag
 * MigrationController checks before it queues this task.
 */
package app.migration;

import java.util.Map;

import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

import app.startup.Host;

import app.image.Checks;

import v4.Logger;

import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.geo.GeoLocationInfo;
import yo.lib.mp.model.options.GeneralSettings;

public class UnlimitedLandscapeReferencesRenameTask extends Task2 {

    /**
     * String.replace swaps every occurrence: "/sdcard/YoWindow/a.yla" becomes
     * "/sdcard/YoWindowWeather/a.yla". The new segment does not contain "/YoWindow/", so a second
     * pass leaves it unchanged.
     */
    private String renameLandscapePath(String path) {
        String unlimitedPrefix = "/YoWindow/";
        String pluginPreix = "/YoWindowWeather/";
        return path.replace(unlimitedPrefix, pluginPreix);
    }

    @Override
    protected void doStart() {
        Logger.log("UnlimitedLandscapeReferencesRenameTask.doStart()");
        Map<String, LocationInfo> infoMap = LocationInfoCollection.getMap();

        for (Map.Entry<String, LocationInfo> entry: infoMap.entrySet()) {
            LocationInfo next = entry.getValue();
            String oldValue = next.getLandscapeId();

            // Null ids, and ids that LandscapeInfo.isLocal rejects, are left as they are.
            if (oldValue == null || !LandscapeInfo.isLocal(oldValue)) {
                continue;
            }

            String newValue = renameLandscapePath(oldValue);

            // Ids that come out unchanged are neither logged nor applied.
            if (!Checks.areEqual(oldValue, newValue)) {
                String info = "Migration, location, id=" + next.getId() + ", " + oldValue + " replaced with "
                        + newValue;

                Logger.log(info);

                next.setLandscapeId(newValue);
                next.apply();
            }
        }

        LocationManager manager = Host.INSTANCE.getModel().getLocationManager();
        GeoLocationInfo geoInfo = manager.getGeoLocationInfo();

        // There may be no geo location; its id is renamed without the isLocal check used for
        // locations.
        if (geoInfo != null) {
            String oldValue = geoInfo.getLandscapeId();

            if (oldValue != null) {
                String newValue = renameLandscapePath(oldValue);

                if (!Checks.areEqual(oldValue, newValue)) {
                    String log = "Migration, geoLocationInfo, " + oldValue + " replaced with "
                            + newValue;
                    Logger.log(log);

                    geoInfo.setLandscapeId(newValue);
                    geoInfo.apply();
                }
            }
        }

        // Both stores are persisted once, after all the per-entry applies.
        LocationInfoCollection.apply();
        manager.apply();

        finish();
    }

    @Override
    protected void doFinish(TaskEvent event) {
        GeneralSettings.setBoolean("unlimited_landscape_references_migrated", true);
    }
}
