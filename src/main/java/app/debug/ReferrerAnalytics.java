/*
 * Reports usage analytics for the host activity. trackExternalLink classifies where an incoming
 * intent came from, and trackSettings logs a snapshot of location, provider, landscape, sound and
 * alarm settings as separate events. The referrer is read from the intent extras, preferring a
 * parcelled Uri over a referrer name string. Before reporting, landscape ids are reduced to a
 * picture category unless they are native ids, the random choice or the empty id.
 */
package app.debug;

import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;

import com.google.android.gms.appindexing.AndroidAppUri;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import app.image.Checks;

import app.options.AlarmRegistry;

import app.startup.Host;

import app.telemetry.Analytics;
import app.telemetry.CrashReporting;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.NativeLandscapeIds;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.GeneralSettings;
import yo.lib.mp.model.options.SoundOptions;

public class ReferrerAnalytics {
    private final ActivityHost host;
    
    public ReferrerAnalytics(ActivityHost host) {
        this.host = host;
    }
    
    /**
     * Returns null when neither extra is present or the name fails to parse, and trackExternalLink
     * then logs nothing.
     */
    private Uri readReferrer(Intent intent) {
        Uri referrer = intent.getParcelableExtra(Intent.EXTRA_REFERRER);

        if (referrer != null) {
            return referrer;
        }

        String referrerName = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
        if (referrerName != null) {
            try {
                return Uri.parse(referrerName);
            } catch (ParseException e) {
                return null;
            }
        }

        return null;
    }

    public void trackExternalLink(Intent intent) {
    	Uri referrer = readReferrer(intent);
        if (referrer == null) {
            return;
        }

        String scheme = referrer.getScheme();
        if (scheme == null) {
        	return;
        }

        // Web referrers are counted under one source, without the page address.
        if ((scheme.equals("http") || scheme.equals("https"))) {
    		Map bundle = new HashMap();
    		bundle.put("source", "web");
    		Analytics.logEvent("external_link_visit", bundle);
    		return;
        }

        // App referrers are parsed to a package name; only the Google app produces an event, while
        // the crawler package and all others are skipped.
        if (scheme.equals("android-app")){
            try {
                AndroidAppUri androidAppUri = AndroidAppUri.newAndroidAppUri(referrer);
                String packageName = androidAppUri.getPackageName();
                if ("com.google.android.googlequicksearchbox".equals(packageName)) {
                	Map bundle = new HashMap();
                	bundle.put("source", "Google app");
                	Analytics.logEvent("external_link_visit", bundle);
                }
                else if ("com.google.appcrawler".equals(packageName)) {
                }
            } catch (IllegalArgumentException | IllegalStateException e) {
                // A referrer that AndroidAppUri rejects is attached to the crash report under the
                // url key before the exception is recorded.
                CrashReporting.setStringKey("url", referrer.toString());
                CrashReporting.recordException(e);
            }
        }
    }

    public void release() {
    }
    
    public void trackSettings() {
        LocationManager manager = Host.INSTANCE.getModel().getLocationManager();
        boolean geoLocationEnabled = manager.isGeoLocationEnabled();
        Map bundle = new HashMap();
        bundle.put("value", Boolean.toString(geoLocationEnabled));
        Analytics.logEvent("geo_location", bundle);

        String locationId = manager.resolveHomeId();
        LocationInfo locationInfo = LocationInfoCollection.get(locationId);
        // Provider, station and landscape-selection events are sent only when the home location id
        // resolves to known location info.
        if (locationInfo != null) {
            String currentProviderId = manager.findSelectedProviderId(locationId, "current");
            bundle = new HashMap();
            bundle.put("providerId", currentProviderId);
            Analytics.logEvent("current_provider", bundle);

            String forecastProviderId = manager.findSelectedProviderId(locationId, "forecast");
            bundle = new HashMap();
            bundle.put("providerId", forecastProviderId);
            Analytics.logEvent("forecast_provider", bundle);

            if (locationInfo.getStationInfo() != null) {
                Analytics.logEvent("weather_station_selected", null);
            }

            boolean anyPaidLandscapeSelected = GeneralOptions.getWasAnyLandscapeSelected();
            bundle = new HashMap();
            bundle.put("value", Boolean.toString(anyPaidLandscapeSelected));
            Analytics.logEvent("was_landscape_selected", bundle);
        }

        String landscapeId = YoModel.INSTANCE.getLandscapeManager().findLandscapeIdForLocationId("#home");

        String rootDomain = YoModel.getRootDomain();
        // Marks ids hosted under landscape. plus the root domain, so those picture landscapes get
        // a category of their own.
        boolean isRepkasoft = landscapeId.contains("landscape." + rootDomain);

        // Non-native landscapes are reported without their id
        int nativeIndex = Arrays.asList(NativeLandscapeIds.IDS).indexOf(landscapeId);
        // For example, an id found in NativeLandscapeIds.IDS, "#random" or "" is reported
        // unchanged; any other id becomes picture, or picture_repkasoft when it contains
        // landscape. plus the root domain.
        boolean isPicture = nativeIndex == -1 && !"#random".equals(landscapeId) && !Checks.equalsSafe(landscapeId, "");
        String anonymousLandscapeId;
        if (isPicture) {
            if (isRepkasoft) {
                anonymousLandscapeId = "picture_repkasoft";
            }
            else {
                anonymousLandscapeId = "picture";
            }
        }
        else {
            anonymousLandscapeId = landscapeId;
        }

        // Sent only after more than 30 activity sessions; the full location and landscape ids are
        // sent only for the root-domain picture case.
        if (GeneralSettings.getActivitySessionCount() > 30) {
            Map properties = new HashMap();
            properties.put("id", anonymousLandscapeId);
            Analytics.logEvent("landscapes_30_launches", properties);

            if (isPicture && isRepkasoft) {
                properties = new HashMap();
                properties.put("locationId", locationId);
                properties.put("landscapeId", landscapeId);
                Analytics.logEvent("repkasoft_landscapes_30_launches", properties);
            }
        }

        // The user property uses the anonymized id whatever the session count.
        Analytics.setUserProperty("landscape", anonymousLandscapeId);

        // Any volume above zero counts as sound on.
        boolean soundOn = SoundOptions.INSTANCE.getVolume() > 0;
        bundle = new HashMap();
        bundle.put("on", Boolean.toString(soundOn));
        Analytics.logEvent("sound_on", bundle);

        boolean isAlarmClockEnabled = false;
        Map<String, AlarmRegistry.AlarmClock> map = AlarmRegistry.store.getAlarms();
        // Stops at the first enabled alarm; requireNonNull throws if the store maps a key to null.
        for (String key: map.keySet()) {
        	AlarmRegistry.AlarmClock clock = map.get(key);
        	Objects.requireNonNull(clock);
            if (clock.isEnabled()) {
            	isAlarmClockEnabled = true;
            	break;
            }
        }
        
		bundle = new HashMap();
		bundle.put("enabled", Boolean.toString(isAlarmClockEnabled));
		Analytics.logEvent("alarm_clock_enabled", bundle);
    }
}
