/*
 * Posts a system notification when new landscapes appear for the home location. start() subscribes
 * to location-manager changes and to the home LocationInfo, and a home change moves that
 * subscription to the new home. On each home update, if landscape notifications are enabled, it
 * picks the landscapes still to notify about, loads the first one's thumbnail through Picasso and
 * marks them all notified. The loaded bitmap goes to showNotification, which builds a big-picture
 * notification, logs the pending landscape id and posts it. start() must run before any event
 * arrives, because the listeners read homeLocation.
 */
package app.futures;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import app.android.PendingIntents;

import app.debug.WeatherIntents;

import app.image.Checks;

import app.options.NotificationOptions;

import app.startup.Host;

import app.telemetry.Analytics;

import app.telemetry.CrashReporting;

import java.util.HashMap;
import java.util.Map;

import rs.lib.mp.event.Event;

import rs.lib.mp.event.ObjectEventListener;

import i18n.Strings;

import v4.AppContext;

import v4.Logger;

import yo.app.R;
import yo.lib.mp.model.LocationLandscapeUtil;
import yo.lib.mp.model.landscape.LandscapeServer;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;

public class WeatherNotificationController {

    private final Context appContext;
    /**
     * Keeps exactly one LocationInfo subscribed: when the resolved home id differs from the
     * watched one, landscapeListener moves from the old home to the new one.
     */
    private ObjectEventListener homeChangeListener = new ObjectEventListener() {
        @Override
        public void onEvent(Object event) {
            onHomeChange((Event) event);
        }

        public void onHomeChange(Event e) {
            LocationManager locationManager = Host.INSTANCE.getModel().getLocationManager();
            String resolveHomeId = locationManager.resolveHomeId();
            if (!Checks.equalsSafe(homeLocation.getId(), resolveHomeId)) {
                homeLocation.onChange.remove(landscapeListener);
                homeLocation = LocationInfoCollection.get(resolveHomeId);
                homeLocation.onChange.add(landscapeListener);
            }
        }
    };
    private LocationInfo homeLocation;
    private NotificationChannel channel;
    private ObjectEventListener landscapeListener = e -> onServerLocationUpdate((Event) e);

    /**
     * Kept in a field because Picasso holds targets only weakly. Load failures are ignored, so no
     * notification appears and pendingLandscapeId stays set.
     */
    private Target thumbnailTarget = new Target() {
        @Override
        public void onBitmapFailed(Exception exception, Drawable drawable) {
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            showNotification(bitmap);
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {
        }
    };
    /**
     * Id of the landscape whose thumbnail is loading. loadThumbnail writes it, and
     * showNotification reads it for analytics and then clears it. A second load before the first
     * finishes overwrites it.
     */
    private String pendingLandscapeId;

    public WeatherNotificationController(Context context) {
        this.appContext = context;
    }

    /**
     * Landscapes are marked notified as soon as the thumbnail load starts, not after display, so a
     * failed load still marks them.
     */
    private void onServerLocationUpdate(Event event) {
        if (NotificationOptions.isEnableLandscapeNotifications()) {
            LocationManager locationManager = Host.INSTANCE.getModel().getLocationManager();
            String homeLocationId = locationManager.resolveHomeId();
            String[] notifiedIds = LocationLandscapeUtil.findLandscapesToNotifyAbout(homeLocationId);
            boolean notify = notifiedIds.length != 0;
            Logger.log("handleServerLocationInfoUpdate: notify=" + notify + ", homeLocationId=" + homeLocationId);
            if (notify) {
                loadThumbnail(notifiedIds);
                LocationLandscapeUtil.markAllLandscapesNotified(homeLocationId);
            }
        }
    }

    /**
     * Only the first id is used; the caller passes a non-empty array, since an empty one would
     * throw here.
     */
    private void loadThumbnail(String[] ids) {
        String id = ids[0];
        String thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(id);
        this.pendingLandscapeId = id;
        Picasso.get().load(thumbnailUrl).into(this.thumbnailTarget);
    }

    private void showNotification(Bitmap bm) {
        Context appContext = AppContext.getInstance().getContext();
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext);
        NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle();
        LocationManager locationManager = Host.INSTANCE.getModel().getLocationManager();
        LocationInfo info = LocationInfoCollection.getOrNull(locationManager.resolveHomeId());
        // Nothing is posted if the home id no longer resolves to a LocationInfo.
        if (info == null) {
            return;
        }
        // Before Android 12 the title is built as "<location title>. New landscapes added"
        // (translated), and the launcher icon is shown as the large icon. From Android 12 on, the
        // title is just the translated "New landscape".
        boolean isThumbnail = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S;
        String title = Strings.translate("New landscape");
        if (isThumbnail) {
            title = info.formatTitle() + ". " + Strings.translate("New landscapes added");
        }
        bigStyle.setBigContentTitle(title);
        if (isThumbnail) {
            Drawable icon = ContextCompat.getDrawable(this.appContext, R.mipmap.ic_launcher_round);
            // bigLargeIcon needs a Bitmap, so the launcher drawable is drawn at its intrinsic size
            // onto a bitmap first cleared to transparent.
            Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
            bigStyle.bigLargeIcon(bitmap);
        }
        bigStyle.bigPicture(bm);
        bigStyle.setBigContentTitle(title);
        builder.setStyle(bigStyle);
        builder.setSmallIcon(R.drawable.ic_yowindow_transparent);
        builder.setContentTitle(title);
        builder.setPriority(1);
        builder.setAutoCancel(true);
        String addedText = "New landscapes added";
        String channelName = Strings.translate(addedText);
        Notification notification;
        // Channels exist from Android 8 on; the channel is created once per controller, and later
        // posts reuse its id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (channel == null) {
                this.channel = new android.app.NotificationChannel("landscapes", channelName, 3);
                notificationManager.createNotificationChannel(channel);
            }
            builder.setChannelId("landscapes");
        }
        Intent intent = WeatherIntents.createMainIntent(appContext);
        intent.setAction("yo.activity.ACTION_NEW_LANDSCAPES");
        builder.setContentIntent(PendingIntents.getActivityPendingIntent(appContext, 33, intent, 134217728));
        // This replaces the content title set earlier, so the collapsed view reads the translated
        // "New landscapes added" while the expanded view keeps the big-style title.
        builder.setContentTitle(Strings.translate(addedText));
        notification = builder.build();
        Map eventMap = new HashMap();
        eventMap.put("landscapeId", pendingLandscapeId);
        Analytics.logEvent("new_landscape_notification", eventMap);
        Logger.log("new_landscape_notification, id=" + pendingLandscapeId);
        pendingLandscapeId = null;
        // The fixed id 31 makes each new notification replace the previous one instead of
        // stacking.
        notificationManager.notify(31, notification);
    }

    /**
     * If the home id has no LocationInfo, it records the location state as crash-report keys and
     * throws, so the controller never runs without a home to watch.
     */
    public void start() {
        LocationManager locationManager = Host.INSTANCE.getModel().getLocationManager();
        locationManager.onChange.add(this.homeChangeListener);
        String homeLocationId = locationManager.resolveHomeId();
        LocationInfo locationInfo = LocationInfoCollection.getOrNull(homeLocationId);
        homeLocation = locationInfo;
        if (homeLocation != null) {
            homeLocation.onChange.add(this.landscapeListener);
        } else {
            CrashReporting.setBoolKey("isGeoLocationEnabled", locationManager.isGeoLocationEnabled());
            CrashReporting.setStringKey("geoLocationInfo.locationId", locationManager.getGeoLocationInfo().getLocationId());
            CrashReporting.setStringKey("fixedHomeId", locationManager.getFixedHomeId());
            CrashReporting.setStringKey("homeLocationId", homeLocationId);
            throw new RuntimeException("LandscapeNotificationController.start(), locationInfo is null, homeLocationId=" + homeLocationId);
        }
    }
}
