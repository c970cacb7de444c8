/*
 * Keeps one ongoing status-bar notification showing the home location's weather and moment,
 * rebuilt and reposted under a single static id. start() creates a NotificationMoment model,
 * registers a broadcast receiver and host, options and remote-config listeners, sets up background
 * weather auto-updates, and then posts the notification. stop() cancels the notification and
 * detaches all of these, so start() must run first because the listeners read model and ticker.
 * Moment changes, relevant broadcasts, theme and option changes, and the reset timer can each end
 * in refreshNotification(). A tapped forecast item moves the model's moment and arms a five-minute
 * timer that later returns it to live.
 */
package ongoing.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.android.DeviceUtils;
import app.core.ActivityProvider;
import app.core.DebugFlags;
import app.flags.AppBuildInfo;
import app.image.Checks;
import app.options.NotificationOptions;
import app.startup.Host;
import app.telemetry.Analytics;
import app.telemetry.CrashReporting;
import app.time.TimeUtils;
import app.time.Timer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ObjectEventListener;
import rs.lib.mp.time.Moment;

import v4.AppContext;
import v4.Logger;
import v4.Trace;

import yo.app.R;
import yo.host.service.OngoingNotificationService;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.location.moment.MomentModelDelta;
import yo.lib.mp.model.location.weather.CurrentWeather;
import yo.lib.mp.model.location.weather.ForecastWeather;
import yo.lib.mp.model.location.weather.LocationWeather;
import yo.lib.mp.model.location.weather.WeatherUpdater;
import yo.lib.mp.model.options.GeneralOptions;

public class NotificationController {
	private static String TAG = "OngoingNotificationController";
	private Context context = ActivityProvider.instance.getContext();
	/**
	 * Guards start() and stop() so each runs its setup or teardown once per cycle; isRunning()
	 * reports it.
	 */
	public Boolean started = false;
	/**
	 * Static, so cancelNotification() and both posting methods share one id and each post replaces
	 * the previous notification.
	 */
	public static int notificationId = buildNotificationId();
	private NotificationMoment model;
	/**
	 * Static flag, set true after each notify() and false after cancel.
	 */
	public static boolean notificationPosted = false;
	private boolean ignoreNextEvent = false;
	/**
	 * Id of the forecast item chosen in the notification, where 0 means none; it is passed to the
	 * painter and reset by the ticker.
	 */
	private int selectedItemId = 0;
	/**
	 * Created in start() after the first refresh and nulled in stop(); it fires once, 300000 ms
	 * after it is started.
	 */
	private Timer ticker;
	/**
	 * Last notification built; start() returns it, including to a repeated call.
	 */
	private Notification notification;
	/**
	 * Cached so the channel is created at most once per controller.
	 */
	private NotificationChannel channel;

	private ObjectEventListener optionsListener = e -> onOptionsChange((Event) e);

	/**
	 * Recomputes auto-update when remote config changes: current weather follows the
	 * aggressive-download flag, and forecast also needs the forecast option.
	 */
	private EventListener remoteConfigListener = new EventListener() {
		@Override
		public void onEvent() {
			LocationWeather w = model.getLocation().weather;
			CurrentWeather cw = w.current;
			ForecastWeather fw = w.forecast;
			boolean autoUpdate = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed();
			cw.setAutoUpdate(autoUpdate);
			autoUpdate = autoUpdate && NotificationOptions.isEnableForecast();
			fw.setAutoUpdate(autoUpdate);
		}
	};

	private ObjectEventListener momentListener = new ObjectEventListener() {

		public void onMomentModelChange(Event event) {
			DataEvent e = (DataEvent) event;
			MomentModelDelta delta = (MomentModelDelta) e.data;
			Logger.info(TAG, "onMomentModelChange(), delta...\n" + delta);
			// A delta with all, weather and day false and location null returns without touching
			// the moment or the notification.
			if (!(delta.all || delta.weather || delta.day)) {
				if (delta.location == null) {
					return;
				}
			}

			// Copies the device-zone flag and the time zone from the location's moment model, so
			// the notification's moment follows the location.
			Moment m = model.getMoment();
			m.setDeviceTimeZone(model.getMomentModel().moment.isDeviceTimeZone());
			m.setTimeZone(model.getMomentModel().moment.getTimeZone());

			m.dispatchChange();
			refreshNotification();
		}

		@Override
		public void onEvent(Object e) {
			onMomentModelChange((Event) e);
		}
	};

	/**
	 * When the ticker fires, clears the selected item, returns the moment to live and repaints.
	 */
	private final ObjectEventListener resetToLiveListener = new ObjectEventListener() {
		public void onResetToLiveTick(Timer timer) {
			Logger.info(TAG, "onResetToLiveTick()");
			selectedItemId = 0;

			Moment m = model.getMoment();
			m.goLive();
			m.dispatchChange();
			refreshNotification();
		}

		@Override
		public void onEvent(Object e) {
			onResetToLiveTick((Timer) e);
		}
	};

	/**
	 * Derives the id from the version code plus 30, so code 1000 gives 1030. A negative code falls
	 * back to 30 and is reported in release builds. The long is cast to int before the add.
	 */
	private static int buildNotificationId() {
		long vc = AppBuildInfo.INSTANCE.getVersionCode();
		int nid = (int) vc + 30;
		if (vc < 0) {
			nid = 30;
		}
		if (!notificationIdLogged) {
			Logger.infof(TAG, "buildNotificationId: vc=%d, nid=%d", vc, nid);
			notificationIdLogged = true;
		}
		if (DebugFlags.releaseBuild && vc < 0) {
			CrashReporting.recordException(new IllegalStateException("Invalid version code - " + vc));
		}
		return nid;
	}

	/**
	 * Static and given a context, so it can cancel without a controller instance; it also clears
	 * notificationPosted.
	 */
	public static void cancelNotification(Context context) {
		if (OngoingNotificationService.logEnabled) Logger.info(TAG, "cancelNotification()");
		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);
		notificationPosted = false;
	}

	/**
	 * Builds channel "prima" at default importance with no badge, sound or vibration, and
	 * registers it with the system.
	 */
	private NotificationChannel createChannel() {
		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String channelName = context.getResources().getString(R.string.temperature_in_status_bar);

		int importance = NotificationManager.IMPORTANCE_DEFAULT;
		NotificationChannel mChannel = new NotificationChannel("prima", channelName, importance);
		mChannel.setShowBadge(false);
		mChannel.setSound(null, null);
		mChannel.setVibrationPattern(null);
		notificationManager.createNotificationChannel(mChannel);
		return mChannel;
	}

	private void onOptionsChange(Event e) {
		Logger.info(TAG, "onOptionsChange()");
		// The forecast downloads while the option shows it, as start() and the remote config
		// listener set it, so a forecast turned on later gets its days.
		LocationWeather w = model.getLocation().weather;
		w.forecast.setAutoUpdate(w.current.isAutoUpdate() && NotificationOptions.isEnableForecast());
		refreshNotification();
	}

	private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.debug("onReceive: intent=$intent");
			onBroadcastIntent(intent);
		}
	};

	/**
	 * Update requests refresh directly and item selections go to onForecastItemSelected(). App or
	 * "prima" channel block changes refresh only when unblocked, so blocking posts nothing.
	 */
	private void onBroadcastIntent(Intent intent) {
		Logger.info(TAG, "onBroadcastIntent()");
		String action = intent.getAction();
		if ("yo.notification.UPDATE".equals(action)) {
			Host.isDebugBuild = false;
			refreshNotification();
		} else if ("yo.notification.ACTION_FORECAST_ITEM_SELECTED".equals(action)) {
			onForecastItemSelected(intent);
		} else if ("android.app.action.APP_BLOCK_STATE_CHANGED".equals(action)) {
			boolean isBlock = intent.getBooleanExtra("android.app.extra.BLOCKED_STATE", false);
			if (!isBlock) refreshNotification();
		}
		// This is a separate if rather than an else-if, but the actions differ, so at most one
		// branch acts per intent.
		if ("android.app.action.NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED".equals(action)) {
			String channelId = intent.getStringExtra("android.app.extra.NOTIFICATION_CHANNEL_ID");
			boolean isBlock = intent.getBooleanExtra("android.app.extra.BLOCKED_STATE", false);
			if ("prima".equals(channelId) && !isBlock) refreshNotification();
		}
	}

	/**
	 * Returns true when the location id or item id extra is missing, after reporting it; otherwise
	 * it returns false after refreshing. onBroadcastIntent() ignores the result.
	 */
	private boolean onForecastItemSelected(Intent i) {
		long tstamp = System.currentTimeMillis();
		Logger.info(TAG, "onForecastItemSelectedAction()");

		String locationId = i.getStringExtra("locationId");
		Checks.assertNotNull(locationId, "Ouch!");
		if (locationId == null) {
			CrashReporting.recordException(new IllegalArgumentException("location id NOT set"));
			return true;
		}
		long day = TimeUtils.parseDate(i.getStringExtra("date"));
		long time = TimeUtils.parseTime(i.getStringExtra("time"));

		Moment moment = model.getMoment();
		// A non-zero day wins over time, and a zero value counts as not given.
		if (day != 0) {
			// Sets the day only if it differs from the moment's day or the day part is not "day".
			// So the same day while the day part is not "day" is still set.
			if (TimeUtils.dayDifference(moment.getLocalTime(), day) != 0 || !"day".equals(moment.dayPart)) {
				moment.setLocalDay(day);
			}
		} else if (time != 0) {
			if (moment.getLocalTimeMs() != time) {
				moment.setLocalTime(time);
			}
		} else {
			// With neither day nor time given, the tap returns the moment to live.
			if (!moment.isLive()) {
				moment.goLive();
			}
		}

		Checks.assertTrue(i.hasExtra("extra_item_id"), "Ouch!");
		// Returning here leaves any moment change above undispatched and the notification
		// unrepainted.
		if (!i.hasExtra("extra_item_id")) {
			CrashReporting.recordException(new IllegalArgumentException("onIntent: selected item id missing"));
			return true;
		}
		selectedItemId = i.getIntExtra("extra_item_id", -1);
		Checks.assertFalse(selectedItemId == -1, "Ouch!");

		moment.dispatchChange();

		if (Logger.debugEnabled)
			Logger.info(TAG, "onIntent: finished in " + (System.currentTimeMillis() - tstamp) + " ms");

		// A non-live moment restarts the five-minute countdown from zero on each tap. A live
		// moment stops a running ticker.
		if (!moment.isLive()) {
			ticker.reset();
			ticker.start();
		} else if (ticker.isRunning()) {
			ticker.stop();
		}

		refreshNotification();
		return false;
	}

	/**
	 * Night-mode changes repaint so the notification matches the device theme.
	 */
	private EventListener themeListener = new EventListener() {
		@Override
		public void onEvent() {
			Logger.info(TAG, "onDeviceThemeChanged()");
			refreshNotification();
		}
	};

	/**
	 * Runs on screen off: applies the remote-config delay only to weather whose last provider is
	 * limited in the background, and to forecast only when it is shown.
	 */
	private EventListener weatherDelayListener = new EventListener() {
		@Override
		public void onEvent() {
			long delayMs = YoModel.remoteConfig.getLongParameter("limit_background_weather_delay_ms");
			LocationWeather w = model.getLocation().weather;

			CurrentWeather currentWeather = w.current;
			if (YoModel.remoteConfig.isProviderLimitedInBackground(currentWeather.getLastResponseProviderId())) {
				currentWeather.setDownloadDelay(delayMs);
			}

			if (NotificationOptions.isEnableForecast()) {
				ForecastWeather forecast = model.getLocation().weather.forecast;
				if (YoModel.remoteConfig.isProviderLimitedInBackground(forecast.getLastResponseLongtermProviderId())) {
					forecast.setDownloadDelay(delayMs);
				}
			}
		}
	};

	/**
	 * Runs on screen on: clears any download delay, then calls loadWeather() again for current
	 * weather and, if the option is on, forecast when their last provider is limited in the
	 * background.
	 */
	private EventListener screenOnListener = new EventListener() {
		@Override
		public void onEvent() {
			Location location = model.getLocation();
			LocationInfo info = location.getInfo();
			Logger.debug("OngoingNotificationController.onScreenOn()" + ", location: " + info.getId() + ", (" + info.formatTitleWithSubtitle() + ")");
			Logger.debug("GeoLocationInfo.locationId=" + YoModel.INSTANCE.getLocationManager().getGeoLocationInfo().getLocationId());
			CurrentWeather currentWeather = location.weather.current;
			currentWeather.setDownloadDelay(0);
			if (YoModel.remoteConfig.isProviderLimitedInBackground(currentWeather.getLastResponseProviderId())) {
				currentWeather.loadWeather(true, 300000, false);
			}

			if (NotificationOptions.isEnableForecast()) {
				ForecastWeather forecast = location.weather.forecast;
				forecast.setDownloadDelay(0);
				if (YoModel.remoteConfig.isProviderLimitedInBackground(forecast.getLastResponseLongtermProviderId())) {
					forecast.loadWeather(true, 300000, false);
				}
			}
		}
	};

	private void createChannelIfNeeded() {
		// Notification channels exist only from Android O.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		if (channel != null) return;
		channel = createChannel();
	}

	/**
	 * On MIUI, reaches the extraNotification field by reflection and calls
	 * setCustomizedIcon(true). Any failure leaves the notification unchanged.
	 */
	private void applyMiuiIcon(Notification notification) {
		if (!Trace.isMiui) return;
		try {
			Field extraNotificationField = notification.getClass().getDeclaredField("extraNotification");
			Method setCustomizedIcon = Class.forName("android.app.MiuiNotification").getMethod("setCustomizedIcon", boolean.class);
			Object extraNotification = extraNotificationField.get(notification);
			setCustomizedIcon.invoke(extraNotification, true);
		} catch (Exception e) {
			// not a MIUI notification, nothing to customize
		}
	}

	/**
	 * Builds the full notification, posts it under notificationId, and syncs the stored blocked
	 * state. In a test context it returns null without posting.
	 */
	private Notification updateNotification() throws NotificationBuildException {
		if (AppContext.testContext != null) return null;
		long tstamp = System.currentTimeMillis();
		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "prima");

		// High priority when the temperature option is on, minimum otherwise.
		int priority = NotificationOptions.temperature.isEnabled() ? Notification.PRIORITY_HIGH : Notification.PRIORITY_MIN;
		int sdk = android.os.Build.VERSION.SDK_INT;
		builder.setPriority(priority);
		builder.setCategory(Notification.CATEGORY_STATUS);

		if (sdk >= Build.VERSION_CODES.O) {
			builder.setChannelId("prima");
		}

		int visibility = NotificationOptions.isEnableOnLockScreen() ? Notification.VISIBILITY_PUBLIC : Notification.VISIBILITY_SECRET;
		builder.setVisibility(visibility);

		// When exact alarms are restricted, the notification is posted as the summary of group
		// "ongoing".
		if (DeviceUtils.isExactAlarmRestricted()) {
			builder.setGroup("ongoing");
			builder.setGroupSummary(true);
		}

		// OngoingNotification fills the builder with content, with the big view shown only when
		// forecast is enabled.
		OngoingNotification notificationPainter = new OngoingNotification(context, model);
		notificationPainter.setBigContentEnabled(NotificationOptions.isEnableForecast());
		notificationPainter.setMaxWidth(selectedItemId);
		notificationPainter.populateBuilder(builder);

		builder.setAutoCancel(false);
		builder.setOnlyAlertOnce(true);
		builder.setOngoing(true);

		Notification notification;
		try {
			notification = builder.build();
		} catch (NullPointerException e) {
			throw new NotificationBuildException();
		}
		applyMiuiIcon(notification);
		if (Logger.debugEnabled)
			Logger.info(TAG, "updateNotification: finished in " + (System.currentTimeMillis() - tstamp) + " ms");

		boolean enabled1 = DeviceUtils.areNotificationsEnabled2(context);
		boolean enabled2 = DeviceUtils.areChannelNotificationsEnabled(context, "prima");
		boolean isMissing = !enabled1 || !enabled2;
		// Acts only when the system state differs from the stored one. Newly missing resets the
		// offer launch, recovery logs an analytics event, and then the new state is stored.
		if (NotificationOptions.isSystemBlocked() != isMissing) {
			if (isMissing) {
				GeneralOptions.resetNextOfferLaunch("temperatureNotificationMissing");
			}
			else {
				Analytics.logEvent("temperature_notification_recovered", null);
			}
			NotificationOptions.setSystemBlocked(isMissing);
		}

		tstamp = System.currentTimeMillis();
		Logger.info(TAG, "notification posted, temperature=\"" + notificationPainter.getTemperature() + "\"");
		Checks.assertTrue(NotificationOptions.isEnable(), "Disabled!");
		// Posting still goes ahead when the option is off; the mismatch is only reported.
		if (!NotificationOptions.isEnable()) CrashReporting.recordException(new RuntimeException("Notification is disabled in settings"));
		notificationManager.notify(notificationId, notification);
		notificationPosted = true;
		if (Logger.debugEnabled)
			Logger.info(TAG, "notificationManager.notify() finished in " + (System.currentTimeMillis() - tstamp) + " ms");
		return notification;
	}

	/**
	 * Posts a minimal, secret, minimum-priority notification under the same id, so the first full
	 * post replaces it. It also stores the notification for start() to return.
	 */
	public Notification postPlaceholderNotification() {
		createChannelIfNeeded();
		if (OngoingNotificationService.logEnabled) Logger.info(TAG, "postInitialStubNotification()");
		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "prima");
		int sdk = android.os.Build.VERSION.SDK_INT;
		builder.setPriority(Notification.PRIORITY_MIN);
		builder.setCategory(Notification.CATEGORY_STATUS);
		builder.setVisibility(Notification.VISIBILITY_SECRET);
		builder.setAutoCancel(false);
		builder.setOnlyAlertOnce(true);
		builder.setOngoing(true);

		if (sdk >= Build.VERSION_CODES.O) {
			builder.setChannelId("prima");
		}

		RemoteViews content = new RemoteViews(context.getPackageName(), R.layout.standard_notification_layout);
		builder.setContent(content);
		builder.setSmallIcon(R.drawable.ic_yowindow_transparent);
		builder.setContentTitle("YoWindow");
		builder.setContentText("");

		Notification notification = builder.build();

		notificationManager.notify(notificationId, notification);
		notificationPosted = true;
		this.notification = notification;
		return notification;
	}

	public Notification start() {
		// A repeated call returns the last notification without redoing setup.
		if (started) {
			return this.notification;
		}
		started = true;
		if (OngoingNotificationService.logEnabled) Logger.info(TAG, "start()");
		// started is already true here, so in a test context the controller counts as running with
		// no model.
		if (AppContext.testContext != null) return null;
		if (this.model != null) {
			throw new RuntimeException("OngoingNotificationController already started");
		}
		this.model = new NotificationMoment();
		Location location = this.model.getLocation();
		LocationWeather weather = location.weather;
		CurrentWeather currentWeather = weather.current;
		ForecastWeather forecastWeather = weather.forecast;
		MomentModel momentModel = this.model.getMomentModel();

		IntentFilter intentFilter = new IntentFilter("yo.notification.ACTION_FORECAST_ITEM_SELECTED");
		intentFilter.addAction("yo.notification.UPDATE");
		intentFilter.addAction("android.app.action.APP_BLOCK_STATE_CHANGED");
		intentFilter.addAction("android.app.action.NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED");
		// From API 33 the receiver is registered as not exported.
		if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(intentReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED); else context.registerReceiver(intentReceiver, intentFilter);

		Host.screenOnSignal.addListener(screenOnListener);
		Host.screenOffSignal.addListener(weatherDelayListener);
		Host.nightModeSignal.addListener(themeListener);

		// The model tracks the home location.
		location.select("#home");
		location.apply();

		momentModel.apply();

		// Added after apply(), so the initial apply goes through before the listener is attached.
		momentModel.onChange.add(momentListener);

		// Cached weather is loaded only when both the debug flag and the remote-config flag are
		// set.
		boolean scheduleDownloads = DeviceUtils.debugEnabled && YoModel.remoteConfig.getBoolean("schedule_downloads_when_foreground_service_2");
		if (!DebugFlags.adsEnabled) {
			if (scheduleDownloads) {
				LocationManager locationManager = Host.INSTANCE.getModel().getLocationManager();
				locationManager.updateWeatherFromCache(location.getId(), "current");
				locationManager.updateWeatherFromCache(location.getId(), "forecast");
			}

			// Auto-update is on when aggressive background download is allowed or when the
			// scheduling flag is off.
			boolean autoUpdate = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed() || !YoModel.remoteConfig.getBoolean("schedule_downloads_when_foreground_service_2");
			WeatherUpdater cu = currentWeather.getAutoUpdater();
			cu.setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS);
			cu.background = true;
			currentWeather.setAutoUpdate(autoUpdate);
			WeatherUpdater fu = forecastWeather.getAutoUpdater();
			fu.background = true;
			fu.setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS);
			autoUpdate = autoUpdate && NotificationOptions.isEnableForecast();
			forecastWeather.setAutoUpdate(autoUpdate);
		}

		// The channel must exist before the first post on Android O and later.
		createChannelIfNeeded();
		refreshNotification();

		// returns the selected forecast item to live after five minutes
		this.ticker = new Timer(300000L, 1);
		this.ticker.getTick().add(this.resetToLiveListener);
		// Options and remote-config listeners are added last, after model and ticker exist.
		YoModel.options.onChange.add(optionsListener);
		YoModel.remoteConfig.getOnChange().addListener(remoteConfigListener);
		return this.notification;
	}

	public void stop() {
		Logger.info(TAG, "stop()");
		// A stop with no model only logs a message, so a second stop() is harmless.
		if (this.model == null) {
			CrashReporting.logMessage("model=null");
			return;
		}
		
		if (!this.started) return;
		this.started = false;
		
		// Cancels first, then turns off auto-updates, disposes the model and detaches every
		// listener added in start().
		cancelNotification(this.context);
		this.notification = null;
		LocationWeather w = this.model.getLocation().weather;
		CurrentWeather cw = w.current;
		ForecastWeather fw = w.forecast;
		MomentModel mm = this.model.getMomentModel();

		mm.onChange.remove(this.momentListener);
		cw.setAutoUpdate(false);
		fw.setAutoUpdate(false);
		this.model.dispose();
		this.model = null;
		context.unregisterReceiver(intentReceiver);
		Host.screenOnSignal.removeListener(screenOnListener);
		Host.screenOffSignal.removeListener(weatherDelayListener);
		Host.nightModeSignal.removeListener(this.themeListener);
		YoModel.options.onChange.remove(optionsListener);
		YoModel.remoteConfig.getOnChange().removeListener(remoteConfigListener);
		this.ticker.getTick().remove(resetToLiveListener);
		this.ticker.stop();
		this.ticker = null;
	}

	public boolean isRunning() {
		return started;
	}

	/**
	 * Stores the result, which becomes null in a test context. A build failure is reported and
	 * leaves the previous notification stored.
	 */
	public void refreshNotification() {
		try {
			notification = updateNotification();
		}
		catch (NotificationBuildException e) {
			CrashReporting.recordException(e);
		}
	}

	private class NotificationBuildException extends Exception {
	}

	/**
	 * Once-per-process guard for the id log in buildNotificationId().
	 */
	private static boolean notificationIdLogged = false;
}
