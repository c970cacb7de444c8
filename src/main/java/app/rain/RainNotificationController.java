/*
 * Drives a once-a-day morning rain reminder for the fixed home location. start wires listeners for
 * TV status, options and home changes, then updateControllerState either schedules a wake-up alarm
 * and a screen-on receiver or tears them down. Alarms and screen-on lead to startRainCheck, which
 * checks the last-check day and the 06:00–12:00 home-local window before enqueuing a WorkManager
 * chain of WeatherUpdateWorker then NotificationWorker. checkForRain merges current weather with
 * today's forecast intervals into a RainSnapshot, posts a custom notification, schedules its noon
 * removal, records the check time and reschedules. The shared started, forced and checkRunning
 * flags decide which of these calls take effect.
 */
package app.rain;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;

import app.android.AlarmUtils;
import app.android.DeviceUtils;
import app.android.NotificationUtils;
import app.android.PendingIntents;
import app.debug.WeatherIntents;
import app.flags.AppBuildInfo;
import app.futures.ColorScheme;
import i18n.Strings;
import app.options.NotificationOptions;
import app.core.DebugFlags;
import app.startup.Host;
import app.time.TimeUtils;
import app.util2.AppInitializer;
import text.CharClass;

import androidx.work.NetworkType;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rs.lib.mp.RsError;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.ObjectEventListener;

import v4.AppContext;
import v4.Logger;
import v4.Trace;

import widget.RemoteViewUtils;

import yo.app.R;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.LocationManagerDelta;
import yo.lib.mp.model.location.weather.ForecastWeather;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherInterval;
import yo.lib.mp.model.weather.part.Precipitation;
import yo.notification.rain.CancelNotificationReceiver;
import yo.notification.rain.CheckAlarmReceiver;
import yo.notification.rain.NotificationWorker;
import yo.notification.rain.WeatherUpdateWorker;

import app.telemetry.Analytics;
import app.telemetry.CrashReporting;

public class RainNotificationController {
    private final Context context;
    /**
     * Any options change re-runs updateControllerState, so toggling the rain option sets up or
     * tears down alarms without a restart.
     */
    private ObjectEventListener stateListener = event -> onControllerStateChanged((Event) event);
    /**
     * Stops the whole controller when the device reports TV status while started; a null status is
     * ignored.
     */
    private ObjectEventListener tvStatusListener = new ObjectEventListener() {
        @Override
        public void onEvent(Object e) {
            onTvStatusChange((Boolean)e);
        }

        public void onTvStatusChange(Boolean status) {
            Logger.logFormat(TAG, "onTvStatusChange: %b, started=%b", status, started);
            if (status == null) return;
            if (status && started) {
                RainNotificationController.this.stop();
            }
        }
    };

    private void onControllerStateChanged(Event value) {
        updateControllerState();
    }

    /**
     * Registered on the private Location's forecast in getLocation. It is ignored while a forced
     * test check runs, so checkForecastChanged cannot cancel the test notification before it is
     * seen.
     */
    private ObjectEventListener forecastListener = new ObjectEventListener() {
        @Override
        public void onEvent(Object e) {
            Logger.log(TAG, "onForecastChanged");
            if (!isForcedNow()) checkForecastChanged();
        }
    };

    /**
     * Reacts only to location-manager deltas flagged as home changes, and only once a fixed home
     * exists.
     */
    private ObjectEventListener homeChangeListener = new ObjectEventListener() {
        @Override
        public void onEvent(Object event) {
            onHomeChanged((Event)event);
        }

        public void onHomeChanged(Event e) {
            if (!hasFixedHome()) return;
            DeltaEvent relayEvent = (DeltaEvent)e;
            LocationManagerDelta deltaEvent = (LocationManagerDelta)relayEvent.delta;
            if (!deltaEvent.home) return;

            checkForecastChanged();

            LocationManager m = locationManager;
            // lastHomeId is null only when start saw no fixed home, so the first fixed home to
            // appear triggers scheduling. It is never cleared here, so later home switches only
            // re-check the forecast.
            if (lastHomeId == null && m.getFixedHomeId() != null) {
                lastHomeId = m.getFixedHomeId();
                rescheduleCheck();
            }
        }
    };
    /**
     * Fixed home id captured in start; the code only tests it for null.
     */
    private String lastHomeId;
    private LocationManager locationManager;
    /**
     * Created lazily by getLocation and kept for the controller's lifetime with the forecast
     * listener attached.
     */
    private Location location;
    private boolean started;
    /**
     * Non-null means updateControllerState has completed its set-up branch; see the comment there.
     */
    private BroadcastReceiver screenReceiver;
    public EventDispatcher eventSource = new EventDispatcher();
    private Handler handler;
    private static final String TAG = "RainNotificationController";
    private boolean verbose;
    /**
     * Set by runTestCheck. While true, isCheckNeeded returns true, isQuietHours returns false,
     * errors are toasted and forecast changes are ignored; it clears 5 s after a notification is
     * shown.
     */
    private boolean forced;
    /**
     * When true, isQuietHours returns false regardless of the hour.
     */
    private boolean quietOverride;
    /**
     * Set through setCheckRunning; startRainCheck enqueues nothing while it is true.
     */
    private boolean checkRunning;

    public RainNotificationController(Context context) {
        this.forced = false;
        this.quietOverride = false;
        this.context = context;
        this.handler = AppContext.getInstance().getHandler();
        this.locationManager = Host.INSTANCE.getModel().getLocationManager();
        this.verbose = DebugFlags.debugMode;
    }


    /**
     * Thunderstorm takes precedence over hail and hail over rain, matching the order
     * precipitationType uses; the result opens the title.
     */
    private String describeExpected(MomentWeather forecastWeather) {
        String text;
        if (forecastWeather.sky.thunderstorm.have()) {
            text = Strings.get("Thunderstorm expected");
        }
        else if (forecastWeather.sky.precipitation.isHail()) {
            text = Strings.get("Hail expected");
        }
        else text = Strings.get("Rain expected");

        return text;
    }

    /**
     * Same precedence as describeExpected, used for the extra phrases after the title's first
     * sentence.
     */
    private String describeWeather(MomentWeather w) {
        String result;
        if (w.sky.thunderstorm.have()) {
            result = Strings.get("Thunderstorm");
        }
        else if (w.sky.precipitation.isHail()) {
            result = Strings.get("Hail");
        }
        else {
            result = Strings.get("Rain");
        }

        return result;
    }


    /**
     * Appends ". X" for each non-null slot other than the chosen rain weather, compared by
     * identity. Slot 1 is also skipped when the rain weather is slot 3. With weathers [B, B, C,
     * null], B rain and C hail, the result is "Rain expected. Hail".
     */
    private String describeForecast(RainSnapshot forecast) {
        StringBuilder sb = new StringBuilder();
        sb.append(describeExpected(forecast.getRainWeather()));
        for(int i = 0; i < forecast.weathers.length; i++) {
            MomentWeather w = forecast.weathers[i];
            if (w == null) continue;
            if (w == forecast.getRainWeather()) continue;
            if (i == 1 && forecast.getRainWeather() == forecast.getNightWeather()) continue;
            sb.append(". ").append(describeWeather(w));
        }
        return sb.toString();
    }

    /**
     * Maps dayPeriod 0–3 to a phrase; period 3 covers 22:00 to 04:59.
     */
    private String describeTimeOfDay(long timestamp) {
        int period = RainSnapshot.dayPeriod(timestamp);
        return period == 0 ? Strings.get("In the morning")
            : period == 1 ? Strings.get("During the daytime")
            : period == 2 ? Strings.get("In the evening")
            : Strings.get("At night");
    }

    /**
     * Posts with the fixed id 32, so each reminder replaces the previous one. The low-importance
     * "warnings" channel is created before it is set on the builder.
     */
    private void showNotification(String title, String text, int weatherIconId) {
        Logger.logFormat(TAG, "showNotification: %s, %s", title, text);

        Context context = AppContext.getInstance().getContext();

        NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "warnings");
        builder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setAutoCancel(true);

        String channelId = "warnings";
        NotificationUtils.createNotificationChannel(context, channelId, Strings.get("Umbrella reminder"), Strings.get("Rain warning in the morning"), NotificationManager.IMPORTANCE_LOW);
        builder.setChannelId(channelId);
        builder.setSmallIcon(R.drawable.ic_umbrella_white600_48dp);

        // When exact alarms are restricted, the notification becomes the summary of group "rain".
        if (DeviceUtils.isExactAlarmRestricted()) {
            builder.setGroup("rain");
            builder.setGroupSummary(true);
        }

        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.rain_notification);
        ColorScheme colorScheme = ColorScheme.forMode(NotificationOptions.theme);
        Integer backgroundColor = colorScheme.backgroundColor;
        if (backgroundColor != null) {
            RemoteViewUtils.setBackgroundColor(view, R.id.background, backgroundColor);
        }
        // The layout's own umbrella icon is shown only below API 31 and hidden otherwise.
        boolean showLegacyIcon = Build.VERSION.SDK_INT < 31;
        RemoteViewUtils.setVisibility(view, R.id.icon, showLegacyIcon);
        if (showLegacyIcon) {
            view.setImageViewResource(R.id.icon, R.drawable.umbrella_blue_fixed);
        }
        view.setImageViewResource(R.id.weather_icon, weatherIconId);
        view.setTextViewText(R.id.top, title);
        Integer primaryColor = colorScheme.textColor;
        if (primaryColor != null) {
            view.setTextColor(R.id.top, primaryColor);
        }

        Intent mainIntent = WeatherIntents.createMainIntent(context);
        mainIntent.addCategory("rain_notification");
        // Tapping opens the main screen with the resolved home id. Request code 34 with
        // FLAG_UPDATE_CURRENT means a later post replaces the earlier intent's extras.
        mainIntent.putExtra("locationId", this.locationManager.resolveHomeId());

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent mainPendingIntent = PendingIntents.getActivityPendingIntent(context, 34, mainIntent, flags);
        builder.setContentIntent(mainPendingIntent);

        // The bottom line and its accent color are set only for non-empty text; otherwise the
        // layout's default content stays.
        if (!TextUtils.isEmpty(text)) {
            view.setTextViewText(R.id.bottom, text);
            Integer secondaryColor = colorScheme.accentColor;
            if (secondaryColor != null) {
                view.setTextColor(R.id.bottom, secondaryColor);
            }
        }

        builder.setContent(view);
        builder.setContentTitle(title);
        builder.setContentText(text);


        Notification n = builder.build();
        notificationMgr.notify(32, n);

        Analytics.logEvent("morning_rain_notification", null);
    }

    /**
     * Turns the icon picker's offset into a drawable by name with a two-digit pad, so offset 7
     * gives "weather_icons_color_large_07". An offset of -1 falls back to "ic_yowindow";
     * getIdentifier returns 0 if no drawable has that name.
     */
    private int getIconResId(MomentWeather w) {
        int index = Host.INSTANCE.getModel().getIconPicker().pickNativeIconOffset(w, false);
        String idName = index != -1 ? "weather_icons_color_large_" + CharClass.padTwoDigits(index) : "ic_yowindow";
        return this.context.getResources().getIdentifier(idName, "drawable", this.context.getPackageName());
    }

    /**
     * Body text has the form "[time of day. ][Chance N%. ]home title".
     */
    private void showForecastNotification(RainSnapshot forecast) {
        Logger.log(TAG, "showNotification");

        String title = describeForecast(forecast);

        StringBuilder textSb = new StringBuilder();

        // Scans periods 1–3 only, so the morning timestamp never selects a phrase. A lone set
        // period or a first period after 1 gives a phrase. With [t0, 0, t2, t3] the result is 2
        // ("In the evening"). With [0, t1, t2, 0], period 1 is followed by 2, which resets to -1
        // and gives no phrase.
        int singlePeriod = -1;
        for(int period = 1; period < forecast.timestamps.length; period++) {
            long timestamp = forecast.timestamps[period];
            if (timestamp == 0) continue;
            if (singlePeriod == -1) {
                singlePeriod = period;
                continue;
            }
            if (singlePeriod == 0 || singlePeriod == 1) {
                singlePeriod = -1;
                break;
            }
        }
        if (singlePeriod != -1) {
            long singleTimestamp = forecast.timestamps[singlePeriod];
            textSb.append(describeTimeOfDay(singleTimestamp));
        }

        MomentWeather w = forecast.getRainWeather();
        float precipitationProb = w.sky.precipitation.probability;
        if (!Float.isNaN(precipitationProb)) {
            // Probability is a 0–1 fraction, so 0.456 becomes 46 and reads "Chance 46%"; a NaN
            // probability omits this part.
            int prob = (int)Math.round(precipitationProb * 100);

            Logger.debug(TAG, "showNotification: prob=%d", prob);
            if (textSb.length() > 0) {
                textSb.append(". ");
            }
            String probText = Strings.format("Chance {0}%", Integer.toString(prob));
            textSb.append(probText);
        }
        if (textSb.length() > 0) {
            textSb.append(". ");
        }
        // The home location's title always ends the text, even when nothing precedes it.
        textSb.append(getHomeInfo().formatTitle());

        String text = textSb.toString();
        int weatherIconResId = getIconResId(w);
        showNotification(title, text, weatherIconResId);
    }

    private void resetForced() {
        this.forced = false;
    }

    /**
     * Removal is delegated to CancelNotificationReceiver through an explicit broadcast with action
     * "cancel".
     */
    private void cancelNotification() {
        Logger.debug(TAG, "cancelNotification");
        Intent intent = new Intent(this.context, CancelNotificationReceiver.class);
        intent.setAction("cancel");
        this.context.sendBroadcast(intent);
    }

    private boolean hasFixedHome() {
        return this.locationManager.getFixedHomeId() != null;
    }

    /**
     * Scheduling and cancelling both build this same request-code-40 intent. That lets
     * AlarmManager.cancel match the pending alarm and a new schedule replace the old one.
     */
    private static PendingIntent automaticCheckIntent(Context context) {
        Intent i = new Intent(context, CheckAlarmReceiver.class);
        i.setPackage(context.getPackageName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntents.getBroadcastPendingIntent(context, 40, i, flags);
    }

    private void unregisterScreenReceiver() {
        BroadcastReceiver receiver = this.screenReceiver;
        if (receiver == null) return;
        this.context.unregisterReceiver(receiver);
        this.screenReceiver = null;
    }

    /**
     * Home location's local time; all hour checks in this class use it rather than the device
     * zone.
     */
    private final long getCurrentTime() {
        LocationInfo info = getHomeInfo();
        return info.getTime();
    }

    /**
     * Local noon of the home's current day: at 08:30 local it returns 12:00 the same day.
     */
    private long getCancelTime() {
        long now = getCurrentTime();
        long morning = TimeUtils.startOfDay(now);
        return morning + 12 * 3600000;
    }

    /**
     * A zero last-check time returns false; startRainCheck handles that first run by stamping the
     * time instead of checking. Day comparison uses the device clock, not the home's local time.
     */
    public boolean isCheckNeeded() {
        if (this.forced) return true;

        long lastCheckTime = GeneralOptions.INSTANCE.getLastRainCheckGmt();
        if (lastCheckTime == 0) return false;
        return TimeUtils.getDay(System.currentTimeMillis()) != TimeUtils.getDay(lastCheckTime);
    }

    public boolean isForcedNow() {
        return this.forced;
    }

    public void setCheckRunning(boolean checkRunning) {
        this.checkRunning = checkRunning;
    }

    /**
     * Alarm entry point. assertNotTv only reports, so the started check is what actually blocks a
     * stopped controller.
     */
    public void onAutomaticCheck() {
        Logger.log(TAG, "onAutomaticCheckAlarm:");
        assertNotTv();
        if (!started) return;
        startRainCheck("auto");
    }

    private void onScreenOn() {
        Logger.log(TAG, "onScreenOn:");
        startRainCheck("screenOn");
    }

    /**
     * Gates run in a fixed order: started, fixed home, first-run stamp, already checked today,
     * quiet hours, check in progress.
     */
    private void startRainCheck(String reason) {
        Logger.logFormat(TAG, "onStartRainCheck: %s", reason);
        assertNotTv();
        if (!started) return;
        if (!hasFixedHome()) return;

        boolean isBefore9am = isCheckNeeded();

        GeneralOptions generalOptions = GeneralOptions.INSTANCE;
        // First run ever only records the current time, so the first real check happens on a later
        // day.
        if (generalOptions.getLastRainCheckGmt() == 0L) {
            generalOptions.setLastRainCheckGmt(System.currentTimeMillis());

            return;
        }

        if (!isBefore9am) {
            Logger.debug(TAG, "onStartRainCheck: rain check already performed today");
            return;
        }

        if (isQuietHours()) {
            Logger.debug(TAG, "Rain checks NOT allowed during silence hours");
            return;
        }

        if (this.checkRunning) {
            Logger.debug(TAG, "onStartRainCheck: already running");
            return;
        }

        // Pending weather-update work is cancelled before a fresh chain is enqueued 1 s out.
        WeatherUpdateWorker.cancel(this.context);
        enqueueRainCheck(1000L, reason);
    }

    /**
     * Checks are allowed only from 06:00 to 11:59 home-local time: 05:59 and 12:00 are both quiet.
     * forced or quietOverride lifts the window.
     */
    public boolean isQuietHours() {
        if (this.forced) return false;
        if (this.quietOverride) return false;
        long time = getCurrentTime();
        long hour = TimeUtils.getHours(time);
        return hour < 6 || hour >= 12;
    }

    /**
     * With the build flag off, no receiver is registered and screenReceiver stays null, which
     * changes how updateControllerState behaves.
     */
    private void registerScreenReceiver() {

        if (!AppBuildInfo.trackScreenState) return;

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_ON");

        this.screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                RainNotificationController.this.onScreenOn();
            }
        };
        // From API 33 the flagged overload is used with RECEIVER_EXPORTED; older versions use the
        // two-argument form.
        int exported = Context.RECEIVER_EXPORTED;
        if (Build.VERSION.SDK_INT >= 33) this.context.registerReceiver(this.screenReceiver, filter, exported); else this.context.registerReceiver(this.screenReceiver, filter);
    }

    /**
     * Reports to crash reporting but does not throw, so callers continue afterwards.
     */
    private void assertNotTv() {
        if (Trace.isTv) {
            String message = "Rain notification NOT allowed on TV";
            CrashReporting.INSTANCE.report(new IllegalStateException(message));
        }
    }

    /**
     * The weather update for a rain check failed: the check is not recorded as done, and the next
     * automatic check is scheduled.
     */
    public void onWeatherUpdateFailed() {
        Logger.debug(TAG, "onWeatherUpdateFailed");
        rescheduleCheck();
    }

    /**
     * Only schedules when the rain option is enabled and the controller is started; otherwise
     * nothing is scheduled.
     */
    public void rescheduleCheck() {
        assertNotTv();

        if (NotificationOptions.rain.isEnabled() && started) {
            scheduleAutomaticCheck();
        }
    }

    /**
     * If a check is needed before noon, it runs 10 s from now at 09:00–11:59, or at a random time
     * from 09:00 to 11:00 when earlier. Otherwise it runs at a random time from 09:00 to 11:00
     * tomorrow. At 07:00 that might be 09:47; at 10:15 it is 10:15:10; at 14:00 it is tomorrow
     * morning.
     */
    private void scheduleAutomaticCheck() {
        long now = getCurrentTime();
        long nowHour = TimeUtils.getHours(now);

        long checkAt;
        if (isCheckNeeded() && nowHour < 12) {
            if (nowHour >= 9) {

                checkAt = now + 10000;
            }
            else {
                // random moment between 9:00 and 11:00
                long morning = TimeUtils.getTimeAtHour(now, 9.0F);
                checkAt = morning + (long) (Math.random() * 2 * 3600000);
            }
        }
        else {
            long nextMorning = TimeUtils.getTimeAtHour(now + 86400000L, 9.0F);
            checkAt = nextMorning + (long) (Math.random() * 2 * 3600000);
        }

        // The wait is measured in home-local time and added to the device's epoch clock. A 2 h
        // local wait therefore fires 2 h from now whatever the zones.
        long wait = checkAt - now;
        long alarmGmt = System.currentTimeMillis() + wait;
        String timeMessage = String.format("now=%s, checkAt=%s, alarmGmt=%s", TimeUtils.formatTime(now), TimeUtils.formatTime(checkAt), TimeUtils.formatTime(alarmGmt));
        if (DebugFlags.releaseBuild) {
            Logger.logFormat(TAG, "scheduleAutomaticCheck: %s", timeMessage);
        }

        PendingIntent pi = automaticCheckIntent(this.context);
        AlarmUtils.setAlarmWhileIdle(this.context, alarmGmt, pi);
    }

    private void cancelAutomaticAlarm() {

        PendingIntent pi = automaticCheckIntent(this.context);
        AlarmManager alarm = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pi);
    }

    private void updateControllerState() {
        boolean isEnabled = NotificationOptions.rain.isEnabled();
        Logger.logFormat(TAG, "updateControllerState: enabled=%b, started=%b", isEnabled, started);
        // screenReceiver doubles as the "set up" marker. The enabled branch sets up at most once.
        // The disabled branch always cancels the notification, and tears down only what was set
        // up. When screen-state tracking is off the receiver stays null, so each enabled call
        // reschedules and each disabled call cancels.
        if (isEnabled && this.started) {
            if (this.screenReceiver != null) return;
            if (hasFixedHome()) rescheduleCheck();
            registerScreenReceiver();
        }
        else {
            cancelNotification();
            if (this.screenReceiver == null && AppBuildInfo.trackScreenState) return;
            cancelAutomaticAlarm();
            WeatherUpdateWorker.cancel(this.context);
            unregisterScreenReceiver();

        }
    }

    /**
     * Does nothing from local noon on. Otherwise it sets a non-waking RTC alarm, request code 35,
     * at home-local noon converted to GMT with the home time zone.
     */
    private void scheduleNotificationCancel() {
        if (TimeUtils.getHours(getCurrentTime()) >= 12) return;

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent alarmIntent = new Intent(context, CancelNotificationReceiver.class);
        int rc = 35;
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent alarmPendingIntent = PendingIntents.getBroadcastPendingIntent(context, rc, alarmIntent, flags);

        float timezone = getHomeInfo().getTimeZone();
        long cancelAt = TimeUtils.localToGmt(this.getCancelTime(), timezone);
        if (DebugFlags.debugMode) {
            long delay = cancelAt - System.currentTimeMillis();
            Logger.log(TAG, "scheduleNotificationCancel: after " + TimeUtils.formatDuration(delay));
        }
        alarmManager.set(AlarmManager.RTC, cancelAt, alarmPendingIntent);
    }

    /**
     * Callers use the result without a null check.
     */
    private final LocationInfo getHomeInfo() {
        return LocationInfoCollection.get(this.locationManager.resolveHomeId());
    }

    /**
     * lastHomeId is captured before the home listener is added. The final updateControllerState
     * sees started=true and sets up scheduling.
     */
    public void start() {
        Logger.log(TAG, "start");
        this.started = true;
        if (Trace.isTv) throw new IllegalStateException();

        Trace.onTvStatusChange.add(this.tvStatusListener);

        YoModel.options.onChange.add(this.stateListener);

        this.lastHomeId = this.locationManager.getFixedHomeId();
        this.locationManager.onChange.add(this.homeChangeListener);

        updateControllerState();
    }

    /**
     * started is cleared before updateControllerState, so the call takes the teardown branch.
     */
    public void stop() {
        Logger.log(TAG, "stop");

        this.started = false;
        Trace.onTvStatusChange.remove(this.tvStatusListener);

        YoModel.options.onChange.remove(this.stateListener);
        this.locationManager.onChange.remove(this.homeChangeListener);

        updateControllerState();
    }

    /**
     * Throws unless started and does nothing unless verbose logging is on. It points the private
     * Location at the currently selected location and sets forced to bypass every gate;
     * checkForRain later reselects "#home".
     */
    public void runTestCheck() {

        if (!this.started) throw new Error("Controller NOT started");

        if (!DebugFlags.verboseLogging) return;

        String locationId = locationManager.getSelectedId();
        getLocation().select(locationId);
        this.forced = true;

        WeatherUpdateWorker.cancel(this.context);
        enqueueRainCheck(1000L, "test");
    }

    /**
     * Stamping the time makes isCheckNeeded false for the rest of the day, so rescheduleCheck
     * lands on tomorrow's 09:00–11:00 window.
     */
    private void finishRainCheck() {
        Logger.debug(TAG, "doAfterRainCheckFinished");

        GeneralOptions.INSTANCE.setLastRainCheckGmt(System.currentTimeMillis());
        rescheduleCheck();
    }

    /**
     * An empty slot takes w. A NaN-probability w replaces any holder. A numeric w replaces only a
     * numeric, lower holder. Best 0.3 with w 0.5 is replaced; a NaN best with w 0.9 is kept.
     */
    private void keepBestWeather(RainSnapshot forecast, int index, MomentWeather w) {
        float prob = w.sky.precipitation.probability;
        MomentWeather best = forecast.weathers[index];
        if (best == null) {
            forecast.weathers[index] = w;
        }
        else {
            float bestProb = best.sky.precipitation.probability;
            if (Float.isNaN(prob)) {
                forecast.weathers[index] = w;
            }
            else if (!Float.isNaN(bestProb) && prob > bestProb) {
                forecast.weathers[index] = w;
            }
        }
    }

    /**
     * Fills only slot 0, and only when current weather is present and shows rain, hail or a
     * thunderstorm.
     */
    private RainSnapshot currentRainSnapshot() {
        RainSnapshot snapshot = new RainSnapshot();
        MomentWeather w = getLocation().weather.current.weather;
        Precipitation precipitation = w.sky.precipitation;
        if (w.have && (precipitation.isRain() || precipitation.isHail() || w.sky.thunderstorm.have())) {
            snapshot.setRainWeather(w);
        }
        return snapshot;
    }

    /**
     * Scans intervals from the previous midnight up to, but not including, the one holding
     * home-local 23:59. Intervals with no precipitation type or a known probability under 0.2 are
     * skipped. Each kept interval competes for its type slot and slot 0, and its local start fills
     * the timestamp of its day period; later intervals in a period overwrite earlier ones.
     */
    private RainSnapshot forecastRainSnapshot() {
        RainSnapshot snapshot = new RainSnapshot();
        ForecastWeather forecast = getLocation().weather.forecast;
        List<WeatherInterval> forecastPoints = forecast.getForecastIntervals();
        long previousMidnight = TimeUtils.previousMidnightGmt();
        float timeZone = getHomeInfo().getTimeZone();

        int firstForecastPoint = forecast.findForecastPointIndexForGmt(previousMidnight);
        // If no interval holds the previous midnight, the scan starts at the first interval.
        if (firstForecastPoint == -1) {

            firstForecastPoint = 0;
        }
        // If no end interval is found the index is -1 and the loop runs zero times.
        int lastForecastPoint = forecast.findForecastPointIndexForGmt(TimeUtils.localToGmt(TimeUtils.getTimeAtHour(this.getCurrentTime(), 23.99F), timeZone));
        for(int i = firstForecastPoint; i < lastForecastPoint; i++) {
            WeatherInterval point = forecastPoints.get(i);
            MomentWeather w = point.getWeather();
            int precipitationType = RainSnapshot.precipitationType(w);
            if (precipitationType == -1) continue;
            float precipitationProb = w.sky.precipitation.probability;
            if (!Float.isNaN(precipitationProb) && precipitationProb < 0.2F) {
                continue;
            }

            keepBestWeather(snapshot, precipitationType, w);
            keepBestWeather(snapshot, 0, w);
            long timestamp = TimeUtils.gmtToLocal(point.getStart(), getHomeInfo().getTimeZone());
            int period = RainSnapshot.dayPeriod(timestamp);
            snapshot.timestamps[period] = timestamp;
        }
        return snapshot;
    }

    /**
     * Without a forecast, the current-weather snapshot is returned as is, with no error set even
     * when it holds no rain.
     */
    private RainSnapshot findRainForecast() {
        RainSnapshot currentRain = currentRainSnapshot();
        if (!getLocation().weather.forecast.have()) {
            return currentRain;
        }
        RainSnapshot snapshot = forecastRainSnapshot();
        if (currentRain.getRainWeather() != null) {
            int precipitationType = RainSnapshot.precipitationType(currentRain.getRainWeather());
            MomentWeather presumablyRainForecast = snapshot.weathers[precipitationType];
            float currentProbability = currentRain.getRainWeather().sky.precipitation.probability;
            float forecastProbability = presumablyRainForecast != null ? presumablyRainForecast.sky.precipitation.probability : Float.NaN;
            // Current weather wins when either probability is unknown or the forecast's is lower.
            // Current 0.8 against forecast 0.6 takes current; current 0.5 against 0.7 keeps the
            // forecast's choice.
            if (Float.isNaN(currentProbability) || Float.isNaN(forecastProbability) || forecastProbability < currentProbability) {
                snapshot.setRainWeather(currentRain.getRainWeather());
                snapshot.weathers[precipitationType] = currentRain.getRainWeather();
            }

            // If it rains now but no morning interval was kept, all timestamps are cleared so the
            // text carries no time-of-day phrase.
            long currentMorningTimestamp = snapshot.timestamps[0];
            if (currentMorningTimestamp == 0L) {
                snapshot.clearTimestamps();
            }
        }
        // Only forced checks surface this message, as a toast in checkForRain.
        if (snapshot.getRainWeather() == null) {
            snapshot.error = new RsError("error", "rain not found");
        }
        return snapshot;
    }

    /**
     * Runs the search synchronously and always ends in finishRainCheck, with or without rain, so a
     * day's check is recorded either way.
     */
    public void checkForRain() {
        Logger.log(TAG, "checkForRain");

        long took = System.currentTimeMillis();
        RainSnapshot snapshot = findRainForecast();
        took = System.currentTimeMillis() - took;
        Logger.debug(TAG, "checkForRain: find rain finished in %d ms", took);

        if (this.forced) {
            RsError error = snapshot.error;
            if (error != null && error.getErrorMessage() != null) {
                Toast.makeText(this.context, snapshot.error.getErrorMessage(),
                        Toast.LENGTH_LONG).show();
            }
        }

        if (snapshot == null || snapshot.getRainWeather() == null) {
            Logger.log(TAG, "checkForRain: no rain found");
            finishRainCheck();
            return;
        }

        showForecastNotification(snapshot);
        scheduleNotificationCancel();

        // After a forced check, the private Location returns to "#home" and forced clears 5 s
        // later on the app handler.
        if (this.forced) {
            getLocation().select("#home");

            this.handler.postDelayed(() -> RainNotificationController.this.resetForced(), 5000);
        }

        finishRainCheck();
    }

    /**
     * Can only remove a shown reminder when rain disappears from the forecast; it never posts one.
     */
    public void checkForecastChanged() {
        Logger.log(TAG, "checkForecastChanged");

        if (!hasFixedHome()) return;

        AppInitializer.flushLogs();

        RainSnapshot snapshot = findRainForecast();
        if (snapshot != null && snapshot.getRainWeather() == null) {
            Logger.log(TAG, "checkForecastChanged: no rain found");
            cancelNotification();
        }
    }


    /**
     * Requires a network connection and retries with exponential backoff starting at 5 min. Unique
     * name "rain_check" with KEEP leaves an existing chain in place and drops this one.
     * NotificationWorker runs only after the update worker succeeds, and nothing is enqueued when
     * workEnabled is off.
     */
    public void enqueueRainCheck(long delayMs, String reason) {
        Logger.logFormat(TAG, "enqueue: after %d sec", delayMs / 1000);

        WorkManager workManager = WorkManager.getInstance(this.context);

        androidx.work.Constraints constraints = new androidx.work.Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();
        Data data = new Data.Builder().putString("reason", reason).build();

        androidx.work.OneTimeWorkRequest checkRainWorkRequest = new androidx.work.OneTimeWorkRequest.Builder(WeatherUpdateWorker.class)
            .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
            .setConstraints(constraints)
            .setInputData(data)
            .setBackoffCriteria(androidx.work.BackoffPolicy.EXPONENTIAL, 5L, TimeUnit.MINUTES)
            .build();

        if (AppBuildInfo.workEnabled) {
            workManager
                .beginUniqueWork("rain_check", androidx.work.ExistingWorkPolicy.KEEP, checkRainWorkRequest)
                .then(new androidx.work.OneTimeWorkRequest.Builder(NotificationWorker.class).build())
                .enqueue();
        }

    }

    /**
     * The first call creates the Location on "#home" and attaches the forecast listener; later
     * calls return the same instance.
     */
    public Location getLocation() {
        AppInitializer.flushLogs();

        if (this.location == null) {
            this.location = new Location(this.locationManager, "rainNotification");
            this.location.select("#home");
            this.location.weather.forecast.onChange.add(this.forecastListener);
        }

        return this.location;
    }
}
