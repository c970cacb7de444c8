/*
 * Schedules a once-a-day check of the home location's forecast and, when tomorrow's temperature
 * differs enough from the same hour a day earlier, posts a notification that cancels itself early
 * the next day. start() registers listeners and derives the enabled state from
 * NotificationOptions.valreFen; enabling sets an exact alarm for a random moment between 13:00 and
 * 15:00 local time. onAlarm() enqueues a WorkManager chain (a weather update, then a notification
 * worker), and performValreFenCheck() applies the gates in isLeapCheckAllowed(), compares
 * temperatures and records the check. Each recorded or failed check sets the next alarm again, and
 * GeneralOptions.lastValreFenCheckGmt is the shared state that limits checks to one per day.
 */
package app.valrefen

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.android.AlarmUtils
import app.android.DeviceUtils
import app.android.NotificationUtils
import app.android.PendingIntents
import app.image.Checks
import app.debug.WeatherIntents
import app.futures.ColorScheme
import i18n.Strings
import app.options.NotificationOptions
import app.core.Clock
import app.core.DebugFlags
import app.startup.Host
import app.telemetry.Analytics
import app.telemetry.CrashReporting
import app.time.TimeUtils
import widget.RemoteViewUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.createListener
import v4.AppContext
import v4.Logger
import v4.Trace
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManagerDelta
import yo.lib.mp.model.options.GeneralOptions
import yo.notification.valrefen.CancelNotificationReceiver
import yo.notification.valrefen.CheckAlarmReceiver
import yo.notification.valrefen.NotificationWorker
import yo.notification.valrefen.WeatherUpdateWorker
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Notifies the user when the forecast temperature for tomorrow differs sharply
 * from the temperature at the same time today.
 */
class ValreFenNotificationController(private val context: Context) {

    /**
     * Lazy so that locationManager, declared below, is already initialised on first access;
     * requestManualCheck() points it at another location for a while.
     */
    val homeLocation : Location by lazy {
        Location(locationManager, "temperatureNotification").also {
            it.select("#home")
        }
    }

    // home id known to the controller, taken when started
    private var fixedHomeId : String? = null

    /**
     * Mirrors NotificationOptions.valreFen; it starts false, so the first updateEnabledState()
     * only acts when the option is on.
     */
    private var enabled = false

    private var isTv = false

    private var debugLogging = DebugFlags.debugLogging

    private var started = false

    private val locationManager = Host.model.locationManager

    /**
     * Set while a debug manual check runs; it bypasses the enabled, home, silence-hours and
     * once-a-day gates and lowers the threshold to 1.
     */
    private var manualCheck = false

    private val handler = AppContext.instance.mainThreadHandler

    private fun clearManualCheck() {
        manualCheck = false
    }

    /**
     * Re-reads the enabled option on any options change; updateEnabledState() ignores changes that
     * leave it unchanged.
     */
    private val optionsChangeListener: ObjectEventListener<Any?> = createListener {
        updateEnabledState()
    }

    private fun reportLeapOnTv() {
        if (!Trace.enabled) {
            return
        }
        val exception = IllegalStateException("Leap notification NOT allowed on TV")
        CrashReporting.recordException(exception)
    }

    /**
     * Hides the leap notification an hour after the start of the next local day
     */
    private fun scheduleNotificationCancel() {
        val systemAlarmService = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, CancelNotificationReceiver::class.java)
        // The request code and target pair identify this broadcast, so a later call with
        // FLAG_UPDATE_CURRENT replaces the pending cancel instead of adding another one.
        val triggerIntent = PendingIntents.getBroadcastPendingIntent(context, 38, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        // One hour after the start of the next local day: at local 14:20 on day D this gives 01:00
        // on D+1, converted to GMT with the home time zone.
        val tomorrowHour = TimeUtils.startOfDay(localTimeMillis + 86400000L) + 3600000L
        val gmt = TimeUtils.localToGmt(tomorrowHour, getHomeLocationInfo().timeZone)
        if (DebugFlags.verbose) {
            val distance = gmt - System.currentTimeMillis()
            Logger.i("ValreFenNotificationController", "scheduleNotificationCancel: after " + TimeUtils.formatDuration(distance))
        }
        // A plain RTC alarm that does not wake the device, so the cancel may run late when the
        // device sleeps.
        systemAlarmService.set(AlarmManager.RTC, gmt, triggerIntent)
    }

    private fun showLeapNotification(leapState: LeapState) {
        Logger.i("ValreFenNotificationController", "showLeapNotification: " + leapState)
        NotificationUtils.createNotificationChannel(
                context,
                "temperature_notification",
                Strings.localized("Sudden warming or cooling"),
                null,
                NotificationManager.IMPORTANCE_HIGH)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(context, "temperature_notification")
        builder.setAutoCancel(true)
        builder.setChannelId("temperature_notification")
        builder.setSmallIcon(leapState.smallIcon)
        // On devices where exact alarms are restricted, the notification is posted as its own
        // group summary.
        if (DeviceUtils.isExactAlarmRestricted) {
            builder.setGroup("leap")
            builder.setGroupSummary(true)
        }
        val view = RemoteViews(context.packageName, R.layout.temperature_leap_notification)
        val notificationTheme: ColorScheme = ColorScheme.forMode(NotificationOptions.theme)
        notificationTheme.backgroundColor?.let { RemoteViewUtils.setBackgroundColor(view, R.id.background, it) }
        // The custom layout shows the icon only below Android 12 (S); from S on the icon view is
        // hidden.
        val isIconsVisible = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        RemoteViewUtils.setVisibility(view, R.id.icon, isIconsVisible)
        if (isIconsVisible) {
            view.setImageViewResource(R.id.icon, leapState.iconResId)
            RemoteViewUtils.setColorFilterOpaque(view, R.id.icon, leapState.iconColor)
        }
        view.setTextViewText(R.id.top, leapState.title)
        notificationTheme.textColor?.let { view.setTextColor(R.id.top, it) }
        val i = WeatherIntents.createMainIntent(context)
        i.addCategory("temperature_leap_notification")
        val locationId = locationManager.resolveHomeId()
        i.putExtra("locationId", locationId)
        i.putExtra("time", leapState.time)
        // An empty time makes the main screen open in live mode instead of at the leap's time.
        if ("" == leapState.time) {
            i.putExtra("live", true)
        }
        // Request code 37 keeps this activity intent distinct from the broadcast intents (38 and
        // 41).
        builder.setContentIntent(PendingIntents.getActivityPendingIntent(context, 37, i, PendingIntent.FLAG_UPDATE_CURRENT))
        view.setTextViewText(R.id.bottom, leapState.text)
        notificationTheme.accentColor?.let { view.setTextColor(R.id.bottom, it) }
        builder.setCategory(Notification.CATEGORY_RECOMMENDATION)
        builder.setVisibility(Notification.VISIBILITY_PUBLIC)
        builder.setContentTitle(leapState.title)
        builder.setContentText(leapState.text)
        builder.setContent(view)
        val notification = builder.build()
        // Id 33 is the same id cancelNotification() removes, so a new leap replaces any earlier
        // one.
        notificationManager.notify(33, notification)
        Analytics.logEvent("temperature_leap_notification", null)
    }

    private fun enqueueWorkers() {
        // Throws IllegalStateException if called before start() or after stop().
        check(started)
        val delay = 1L
        Logger.format("ValreFenNotificationController", "enqueue: after %d sec", delay)
        val workManager = WorkManager.getInstance(context)
        val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

        val data = Data.Builder()
                .putString("reason", "valreFenCheck")
                .build()
        // The update needs a network; on failure WorkManager retries with exponential backoff
        // starting at 5 minutes.
        val weatherUpdateWorkRequest = OneTimeWorkRequest.Builder(WeatherUpdateWorker::class.java)
                .setInitialDelay(delay * 1000, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .setInputData(data)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL,
                        5,
                        TimeUnit.MINUTES)
                .build()
        val leapNotificationWorkRequest = OneTimeWorkRequest.Builder(NotificationWorker::class.java).build()
        // KEEP means that while a chain named this way is still pending, new requests are dropped;
        // the notification worker only runs after the update worker succeeds.
        workManager
                .beginUniqueWork("temperature_change_check", ExistingWorkPolicy.KEEP, weatherUpdateWorkRequest)
                .then(leapNotificationWorkRequest)
                .enqueue()
    }


    /**
     * The weather update before a leap check failed: the check is not recorded as done, and the
     * next check alarm is set again.
     */
    fun onWeatherUpdateFailed() {
        Logger.i("ValreFenNotificationController", "onWeatherUpdateFailed")
        scheduleNextCheck()
    }

    /**
     * Sets or replaces the exact check alarm; does nothing once stopped.
     */
    fun scheduleNextCheck() {
        Logger.i("ValreFenNotificationController", "scheduleNextCheck")
        reportLeapOnTv()
        if (!started) {
            return
        }
        val alarmTime = computeNextCheckAlarmTime()
        val alarm = buildCheckAlarmIntent(context)
        AlarmUtils.setAlarmWhileIdle(context, alarmTime, alarm)
        validateNextCheckTime(alarmTime)
    }


    /**
     * Reports an unexpected next check time
     *
     * @param nextCheckTimeGmt next check alarm time gmt
     */
    private fun validateNextCheckTime(nextCheckTimeGmt: Long) {
        // Only records diagnostics; the alarm has already been set before this runs.
        val lastCheckTimeGmt = GeneralOptions.lastValreFenCheckGmt
        val result = TimeUtils.dayNumber(lastCheckTimeGmt) != nextCheckTimeGmt
        Checks.expect(result, "Invalid next check time")
        if (!result) {
            val crashReporting = CrashReporting
            crashReporting.setStringKey("last_check_at", formatGmtTime(lastCheckTimeGmt))
            crashReporting.setStringKey("next_check_at", formatGmtTime(nextCheckTimeGmt))
            crashReporting.recordException(Exception("Invalid next check time"))
        }
        // A last check on a later day than the next alarm means the device clock went backwards.
        if (TimeUtils.dayNumber(lastCheckTimeGmt) > TimeUtils.dayNumber(nextCheckTimeGmt)) {
            Logger.i("ValreFenNotificationController", "validateNextCheckTimeGmt: seems that user changed the time on device")
        }
    }

    private fun buildCheckAlarmIntent(context: Context): PendingIntent {
        val intent = Intent(context, CheckAlarmReceiver::class.java)
        // The explicit package keeps the broadcast inside this app, and the fixed request code 41
        // lets cancelCheckAlarm() rebuild an equal PendingIntent to cancel it.
        intent.setPackage(context.packageName)
        return PendingIntents.getBroadcastPendingIntent(context, 41, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun formatGmtTime(epochGmt: Long): String {
        val timeZone = getHomeLocationInfo().timeZone
        val epochLocal = TimeUtils.gmtToLocal(epochGmt, timeZone)
        // Falls back to "??" when the time cannot be formatted.
        return TimeUtils.formatTime(epochLocal) ?: "??"
    }

    private fun cancelNotification() {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(33)
    }

    private fun cancelCheckAlarm() {
        val alarm = buildCheckAlarmIntent(context)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(alarm)
    }

    /**
     * Recording the current time makes isCheckedToday() true, so the rescheduled alarm falls on
     * tomorrow's 13:00–15:00 window.
     */
    private fun markLeapCheckDone() {
        GeneralOptions.lastValreFenCheckGmt = Clock.now()
        scheduleNextCheck()
    }

    /**
     * Compares tomorrow's forecast points (6:00 to 23:59 local time) with the temperature
     * a day earlier and returns the biggest difference found
     */
    private fun findLeapForecast(): TemperatureRange? {
        // Holds the pair with the largest temperature difference seen so far; stays null when no
        // pair has both temperatures.
        var bestResultEntry: TemperatureRange? = null
        val info = homeLocation.info ?: return null
        val timeZone = info.timeZone
        val tomorrowMillis = TimeUtils.offsetMillis(timeZone) + 86400000L
        val leapTargetHourMillis = TimeUtils.atHour(tomorrowMillis, 6f)
        val limitHourMillis = TimeUtils.atHour(tomorrowMillis, 23.99f)
        val leapTargetTimeGmt = TimeUtils.localToGmt(leapTargetHourMillis, timeZone)
        val limitTimeGmt = TimeUtils.localToGmt(limitHourMillis, timeZone)
        val forecast = homeLocation.weather.forecast
        // When no point covers the start time (-1), the scan starts at the first forecast
        // interval.
        var forecastPointIndex = forecast.findForecastPointIndexForGmt(leapTargetTimeGmt)
        if (forecastPointIndex == -1) {
            forecastPointIndex = 0
        }
        val limitPointIndex = forecast.findForecastPointIndexForGmt(limitTimeGmt)
        val array = forecast.forecastIntervals
        // If the end time has no point (-1), the start index is greater and the loop is skipped,
        // so the result is null.
        if (forecastPointIndex <= limitPointIndex) {
            while (true) {
                val currentPoint = array[forecastPointIndex]
                val currentPointTime = currentPoint.start
                // The reference value is whatever forecast interval covers exactly 24 hours before
                // this point's start.
                val time = currentPointTime - 86400000L
                val yesterdaysPoint = forecast.findForecastIntervalForGmt(time)
                if (yesterdaysPoint != null) {
                    val previousTemperature = TemperatureExtractor.getIntervalTemperature(yesterdaysPoint)
                    if (previousTemperature != null) {
                        val temperature = TemperatureExtractor.getIntervalTemperature(currentPoint)
                        if (temperature != null) {
                            // A later pair replaces the current best only when its span is
                            // strictly larger, so on ties the earliest point wins.
                            if (bestResultEntry == null || abs(temperature - previousTemperature) > bestResultEntry.tempSpan) {
                                // Stores the point's start and temperature, then the time a day
                                // earlier and that temperature; performValreFenCheck reads these
                                // as startTime/startTemp and endTime/endTemp.
                                bestResultEntry = TemperatureRange(currentPointTime, temperature, time, previousTemperature)
                            }
                        }
                    }
                }
                if (forecastPointIndex == limitPointIndex) {
                    break
                }
                forecastPointIndex++
            }
        }
        return bestResultEntry
    }

    /**
     * Current local time at the home location, read from its LocationInfo.
     */
    private val localTimeMillis: Long
        get() {
            return getHomeLocationInfo().time
        }

    private fun getHomeLocationInfo(): LocationInfo {
        val locationId = locationManager.resolveHomeId()
        return LocationInfoCollection.get(locationId)
    }

    /**
     * Next check happens at a random time between 13:00 and 15:00 local time,
     * or in 10 seconds when it is already that time and today's check is not done
     */
    private fun computeNextCheckAlarmTime(): Long {
        val now = localTimeMillis
        val thisDayHour = TimeUtils.hourOfDay(now)
        val checkedToday = isCheckedToday()
        val checkAt: Long
        // Example: at local 16:10, or after a check today, the alarm goes to tomorrow between
        // 13:00 and 15:00.
        if (checkedToday || thisDayHour >= 15) {
            // tomorrow
            val dayAhead = TimeUtils.startOfDay(now + 86400000L)
            checkAt = dayAhead + 46800000L + (Random.nextFloat() * 7200000L).toLong()
        } else if (thisDayHour >= 13) {
            // Example: at local 13:40 with no check yet today, the alarm fires 10 seconds later,
            // still inside the window.
            checkAt = now + 10000L
        } else {
            // today
            checkAt = TimeUtils.startOfDay(now) + 46800000L + (Random.nextFloat() * 7200000L).toLong()
        }
        val deltaTime = checkAt - now
        // The local-time delta is added to the system clock, which gives the GMT moment without
        // converting the local time zone.
        val alarmTimeGmt = System.currentTimeMillis() + deltaTime
        if (DebugFlags.verbose) {
            val timeInfo = "now=" + TimeUtils.formatTime(now) + " nextCheckAt=" + TimeUtils.formatTime(checkAt) + ", alarmGmt=" + TimeUtils.formatTime(alarmTimeGmt)
            Logger.i("ValreFenNotificationController", "getNextCheckAlarmTimeGmt: " + timeInfo)
        }
        return alarmTimeGmt
    }

    /**
     * A zero value means no check has ever been recorded; storing now counts today as checked, so
     * a fresh install gets its first check tomorrow.
     */
    private fun initLastCheckTime() {
        if (isTv) return
        if (GeneralOptions.lastValreFenCheckGmt == 0L) {
            GeneralOptions.lastValreFenCheckGmt = Clock.now()
        }
    }

    /**
     * TV never counts as checked, though reportLeapOnTv() treats TV use as unexpected.
     */
    private fun isCheckedToday(): Boolean {
        if (isTv) {
            return false
        }
        val lastCheckTimeGmt = GeneralOptions.lastValreFenCheckGmt
        val now = System.currentTimeMillis()
        // Same day only when both times fall in the same TimeUtils.dayNumber bucket; the last time
        // comes from Clock.now() while this side uses the system clock.
        return TimeUtils.dayNumber(lastCheckTimeGmt) == TimeUtils.dayNumber(now)
    }

    private fun hasHomeLocation(): Boolean {
        // Reads the location manager directly, not the fixedHomeId field cached by this
        // controller.
        return locationManager.fixedHomeId != null
    }

    private fun isSilenceHours(): Boolean {
        if (manualCheck) {
            return false
        }
        if (isTv) {
            return false
        }
        val h = TimeUtils.hourOfDay(localTimeMillis)
        // checks are allowed from 13:00 to 15:00 only
        return h >= 15 || h < 13
    }

    /**
     * Removes everything this controller set up: the posted notification, the check alarm and any
     * pending work chain.
     */
    private fun onControllerDisabled() {
        Logger.i("ValreFenNotificationController", "onControllerDisabled")
        enabled = false
        cancelNotification()
        cancelCheckAlarm()
        WorkManager.getInstance(context).cancelUniqueWork("temperature_change_check")
    }

    private fun onControllerEnabled() {
        Logger.i("ValreFenNotificationController", "onControllerEnabled")
        enabled = true
        // Clears any earlier alarm before setting a new one; without a home location no alarm is
        // set until onLocationManagerChange sees one.
        cancelCheckAlarm()
        val gotHomeLocation = hasHomeLocation()
        if (!gotHomeLocation) {
            Logger.i("ValreFenNotificationController", "onControllerEnabled: home Location not set")
            return
        }
        scheduleNextCheck()
    }

    private fun onLocationManagerUpdate(e: Event?) {
        if (e != null) {
            onLocationManagerChange(e)
        }
    }

    private fun onTvStatusChange(isTv: Boolean?) {
        // A null status throws; a true status while started stops the controller, and false never
        // restarts it.
        checkNotNull(isTv)
        val wasStarted = started
        Logger.i("ValreFenNotificationController", "onTvStatusChange: isTv=" + isTv + ", started=" + wasStarted)
        val stopForTv: Boolean = isTv && started
        if (stopForTv) {
            this.stop()
        }
    }

    /**
     * Each listener added here is removed in stop(), which then disables the controller.
     */
    fun start() {
        Logger.i("ValreFenNotificationController", "start")
        started = true
        Trace.tvStatus.add(::onTvStatusChange)
        YoModel.options.onChange.addListener(optionsChangeListener)
        fixedHomeId = locationManager.fixedHomeId
        locationManager.onChange.add(::onLocationManagerUpdate)
        // Must run before updateEnabledState(), so the first scheduled alarm sees today as
        // checked.
        initLastCheckTime()
        updateEnabledState()
    }

    fun stop() {
        Logger.i("ValreFenNotificationController", "stop")
        started = false
        Trace.tvStatus.remove(::onTvStatusChange)
        YoModel.options.onChange.removeListener(optionsChangeListener)
        locationManager.onChange.remove(::onLocationManagerUpdate)
        onControllerDisabled()
    }

    fun requestManualCheck() {
        check(started)
        if (!DebugFlags.manualCheckAllowed) {
            return
        }
        // check the selected location instead of home
        val id = locationManager.selectedId
        // homeLocation now points at the selected location until performValreFenCheck
        // selects "#home" again.
        homeLocation.select(id)
        manualCheck = true
        WorkManager.getInstance(context).cancelUniqueWork("temperature_change_check")
        enqueueWorkers()
    }

    /**
     * Gates run in order: stopped, then the manual override, then enabled, home location, silence
     * hours and finally the once-a-day rule.
     */
    fun isLeapCheckAllowed(): Boolean {
        if (!started) {
            return false
        }
        if (manualCheck) {
            return true
        }
        Checks.expect(enabled, "Controller disabled")
        if (!enabled) {
            return false
        }
        val hasHome = hasHomeLocation()
        Checks.expect(hasHome, "Home location NOT set")
        if (!hasHome) {
            return false
        }
        if (isSilenceHours()) {
            Logger.i("ValreFenNotificationController", "verifyLeapCheckAllowed: not allowed during silence hours")
            return false
        }
        val checkedToday = isCheckedToday()
        Checks.expectNot(checkedToday, "Check already performed today")
        return !checkedToday
    }

    /**
     * Fired by the check alarm; work is only enqueued while started.
     */
    fun onAlarm() {
        Logger.i("ValreFenNotificationController", "onAlarm")
        reportLeapOnTv()
        if (!started) {
            return
        }
        enqueueWorkers()
    }

    fun onLocationManagerChange(event: Event) {
        if (!hasHomeLocation()) {
            return
        }
        // The event must be a DataEvent holding a LocationManagerDelta, otherwise the casts throw
        // ClassCastException.
        val delta = (event as DataEvent).data as LocationManagerDelta
        if (!delta.home) {
            return
        }
        Logger.d("ValreFenNotificationController", "onLocationManagerChange: home changed")
        // schedule the first check once the home location gets set
        if (fixedHomeId == null && locationManager.fixedHomeId != null) {
            fixedHomeId = locationManager.fixedHomeId
            if (!enabled) {
                return
            }
            scheduleNextCheck()
        }
    }

    /**
     * Each outcome other than a manual run records the check and sets the next alarm, so a blocked
     * or quiet day still moves on to tomorrow.
     */
    fun performValreFenCheck() {
        reportLeapOnTv()

        // A blocked check is also marked done, which sets the next alarm for tomorrow's window.
        if (!isLeapCheckAllowed()) {
            markLeapCheckDone()
            return
        }
        val info = homeLocation.info
        if (info == null) {
            // Without the verbose flag missing location info throws, and no check is recorded or
            // rescheduled.
            if (!DebugFlags.verbose) {
                val m = "Location info NOT available"
                throw IllegalStateException(m)
            }
            markLeapCheckDone()
            return
        }
        val leap = findLeapForecast()
        val timeZone = info.timeZone
        if (DebugFlags.verbose && leap != null) {
            val time = TimeUtils.gmtToLocal(leap.startTime, timeZone)
            val previousTime = TimeUtils.gmtToLocal(leap.endTime, timeZone)
            var custom = "performValreFenCheck: found leap at " + TimeUtils.formatTime(time) + " temp = " + leap.startTemp
            custom += ", today at " + TimeUtils.formatTime(previousTime) + " temp = " + leap.endTemp + ", "
            Logger.d("ValreFenNotificationController", custom)
        }
        // The threshold in whole degrees comes from remote configuration.
        var leapTemperatureThreshold = YoModel.remoteConfig.getLongParameter("temperature_leap_threshold").toInt()
        if (manualCheck) {
            // a manual check reports any change
            leapTemperatureThreshold = 1
        }
        // Argument order passes the earlier temperature as old and the forecast one as new; the
        // rounded difference is symmetric, so only the threshold decides.
        if (leap == null || !isTemperatureJump(leap.endTemp, leap.startTemp, leapTemperatureThreshold)) {
            if (manualCheck) {
                // A manual run that finds nothing restores the home selection and clears the flag
                // at once, and records no check.
                homeLocation.select("#home")
                clearManualCheck()
            } else {
                markLeapCheckDone()
            }
            return
        }
        val builder = LeapStateBuilder()
        builder.setLeapForecast(leap)

        val title = homeLocation.info?.formatTitle() ?: ""
        builder.setTitle(title)
        builder.setTimeZone(timeZone)

        val leapState = builder.build()
        showLeapNotification(leapState)
        // The notification stays until about 01:00 local time on the next day unless the user
        // dismisses it.
        scheduleNotificationCancel()

        if (!manualCheck) {
            markLeapCheckDone()
        }
        if (manualCheck) {
            homeLocation.select("#home")
            // Clearing the manual flag is delayed by 5 seconds on the main thread, so it stays set
            // for a short time after this call returns.
            handler.postDelayed({ this.clearManualCheck() }, 5000L)
        }
    }

    /**
     * Acts only on a real change, so repeated option events do not cancel and reset the alarm.
     */
    private fun updateEnabledState() {
        val leapOptions = NotificationOptions.valreFen
        val newEnabled = leapOptions.isEnabled
        if (enabled == newEnabled) {
            return
        }
        if (newEnabled) {
            onControllerEnabled()
        } else {
            onControllerDisabled()
        }
    }

    companion object {
        /**
         * Compares temperatures rounded to whole degrees
         *
         * @return `true` if [newTemp] differs from [oldTemp] by [threshold] or more
         */
        fun isTemperatureJump(oldTemp: Float, newTemp: Float, threshold: Int): Boolean {
            // roundToInt rounds halves up, so 19.5 becomes 20; example: 19.6 and 13.4 round to 20
            // and 13, a jump of 7 that passes a threshold of 5.
            val oldRounded = oldTemp.roundToInt()
            return abs(newTemp.roundToInt() - oldRounded) >= threshold
        }
    }
}
