/*
 * Firebase messaging service that turns incoming messages carrying a notification payload into a
 * system notification. onMessageReceived drops messages without that payload and posts a
 * MessageDispatchTask to the app executor; that task goes through the host startup gate and
 * reaches showNotification via deliverMessage. showNotification builds a MainActivity launch
 * intent holding the message data, resolves an optional raw sound resource, and creates the
 * notification channel on first use from SDK 26.
 */
package yo.host.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.android.PendingIntents;

import java.util.Map;

import app.core.DebugFlags;

import i18n.Strings;

import v4.AppContext;
import v4.Logger;

import yo.activity.MainActivity;
import yo.app.R;

public class YoFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Created lazily on SDK 26 and above the first time this instance shows a notification; later
     * calls reuse it.
     */
    private NotificationChannel channel;

    /**
     * Package-level entry point used by MessageDeliveryTask, because showNotification is private.
     */
    static void deliverMessage(YoFirebaseMessagingService service, RemoteMessage message) {
        service.showNotification(message);
    }

    private void showNotification(RemoteMessage message) {
        // getNotification() is non-null here because onMessageReceived returns early for messages
        // without it.
        String title = message.getNotification().getTitle();
        String body = message.getNotification().getBody();
        String sound = message.getNotification().getSound();
        Map<String, String> data = message.getData();
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        // Each data key/value pair becomes a string extra, so MainActivity receives the message
        // payload.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        PendingIntent contentIntent = PendingIntents.getActivityPendingIntent(this, 0, intent, 1073741824);
        Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_yowindow_transparent).setLargeIcon(largeIcon).setContentTitle(title).setContentText(body).setAutoCancel(true).setContentIntent(contentIntent);
        builder.setDefaults(6);
        // The sound name is looked up as a raw resource of this package. If it is missing,
        // chimes_notification is tried, and if neither exists (id 0), no custom sound is set.
        if (sound != null) {
            String resourceType = "raw";
            int soundId = this.getResources().getIdentifier(sound, resourceType, this.getPackageName());
            if (soundId == 0) {
                soundId = this.getResources().getIdentifier("chimes_notification", resourceType, this.getPackageName());
            }
            if (soundId != 0) {
                builder.setSound(Uri.parse(("android.resource://" + this.getPackageName() + "/" + soundId)));
            }
        }
        NotificationManager manager = (NotificationManager) this.getSystemService("notification");
        if (Build.VERSION.SDK_INT >= 26) {
            if (channel == null) {
                String channelId = "firebase";
                NotificationChannel newChannel = new NotificationChannel(channelId, Strings.get("News and discounts"), 3);
                this.channel = newChannel;
                manager.createNotificationChannel(newChannel);
            }
            builder.setChannelId("firebase");
        }
        // A fixed id means each new message replaces the previous notification instead of stacking
        // beside it.
        manager.notify(20, builder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Logger.log("YoFirebaseMessagingService.onMessageReceived()");
        if (message != null) {
            if (message.getNotification() == null) {
                return;
            }
            // Display is moved off the Firebase callback and routed through MessageDispatchTask to
            // the startup gate.
            AppContext.getInstance().getExecutor().execute(new MessageDispatchTask(this, message));
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        if (DebugFlags.isDebug) {
            Logger.log("Firebase token or androidAppInstanceId=" + token);
        }
    }
}
