package app.android

import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.AlarmClock
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.ViewConfiguration
import android.view.WindowManager
import app.core.ActivityProvider
import app.core.DebugFlags
import java.io.File
import kotlin.math.sqrt

/**
 * What the app asks of the device and its settings: screen, memory, notifications, location,
 * permissions, and the intents that open the system's settings pages.
 */
object DeviceUtils {
    /** True in a debuggable build of the app. */
    @JvmField
    val debugEnabled: Boolean = isDebuggable()

    val isDebugEnabled: Boolean
        get() = debugEnabled

    /** True while verbose logging is on. */
    val isVerboseEnabled: Boolean
        get() = DebugFlags.verboseLogging

    /** True from Android 12 on, where exact alarms need a permission the user may withhold. */
    @get:JvmName("exactAlarmRestricted")
    val isExactAlarmRestricted: Boolean
        get() = isExactAlarmRestricted()

    @JvmStatic
    fun isExactAlarmRestricted(): Boolean {
        if (Build.VERSION.SDK_INT < 31) return false
        val am = ActivityProvider.context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        return !am.canScheduleExactAlarms()
    }

    private fun isDebuggable(): Boolean {
        // Read once, when this object is first used; before the application is set it counts as a
        // release build.
        return try {
            ActivityProvider.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        } catch (e: UninitializedPropertyAccessException) {
            false
        }
    }

    @JvmStatic
    fun isEmulator(): Boolean {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
            || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
            || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
            || Build.PRODUCT.contains("sdk")
    }

    @JvmStatic
    fun isTelevision(context: Context): Boolean {
        val mode = context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        return mode == Configuration.UI_MODE_TYPE_TELEVISION
    }

    @JvmStatic
    fun isScreenOn(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isInteractive
    }

    /** The memory the system can still give, in MB. */
    @JvmStatic
    fun getAvailableMemoryMb(): Long {
        val am = ActivityProvider.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info = ActivityManager.MemoryInfo()
        am.getMemoryInfo(info)
        return info.availMem / (1024 * 1024)
    }

    /** The external cache directory where there is one, else the internal one. */
    @JvmStatic
    fun getCacheDirectory(context: Context): File = context.externalCacheDir ?: context.cacheDir

    @JvmStatic
    fun getVersionCode(context: Context): Int {
        return try {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            -1
        }
    }

    @JvmStatic
    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /** True when the app is installed on external storage (an SD card). */
    @JvmStatic
    fun isOnExternalStorage(context: Context): Boolean =
        context.applicationInfo.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE != 0

    @JvmStatic
    fun isIntentResolvable(context: Context, intent: Intent): Boolean =
        intent.resolveActivity(context.packageManager) != null

    @JvmStatic
    fun getAlarmsIntent(): Intent =
        Intent(AlarmClock.ACTION_SHOW_ALARMS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    @JvmStatic
    fun getAppDetailsIntent(context: Context): Intent {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", context.packageName, null)
        return intent
    }

    @JvmStatic
    fun openLocationSettings(activity: Activity) {
        activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    @JvmStatic
    fun openNotificationSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    @JvmStatic
    fun openChannelSettings(context: Context, channelId: String) {
        val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /** Whether the user lets the app post notifications at all. */
    @JvmStatic
    fun areNotificationsEnabled(context: Context): Boolean {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return nm.areNotificationsEnabled()
    }

    @JvmStatic
    fun areNotificationsEnabled2(context: Context): Boolean = areNotificationsEnabled(context)

    /**
     * Whether the channel is not blocked; true before channels (Android 8) and for a channel not
     * made yet, which the app makes when it first posts to it.
     */
    @JvmStatic
    fun areChannelNotificationsEnabled(context: Context, channelId: String): Boolean {
        if (Build.VERSION.SDK_INT < 26) return true
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = nm.getNotificationChannel(channelId) ?: return true
        return channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    /** Whether the device's location services are on. */
    @JvmStatic
    fun isLocationEnabled2(context: Context): Boolean {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (Build.VERSION.SDK_INT >= 28) return lm.isLocationEnabled
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    @JvmStatic
    fun isLocationEnabled(context: Context): Boolean = isLocationEnabled2(context)

    /**
     * True when the user denied the permission and asked not to be asked again, so the system
     * would no longer show its prompt. A permission the app never asked for shows no rationale
     * either, but the system would still show its prompt.
     */
    @JvmStatic
    fun isPermissionPermanentlyDenied(activity: Activity, permission: String): Boolean {
        if (Build.VERSION.SDK_INT < 23) return false
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) return false
        if (!activity.getSharedPreferences(PERMISSIONS_REQUESTED, 0).getBoolean(permission, false)) return false
        return !activity.shouldShowRequestPermissionRationale(permission)
    }

    /** Records that the app has asked the system for these permissions. */
    @JvmStatic
    fun onPermissionsRequested(context: Context, permissions: Array<String>) {
        val editor = context.getSharedPreferences(PERMISSIONS_REQUESTED, 0).edit()
        permissions.forEach { editor.putBoolean(it, true) }
        editor.apply()
    }

    private const val PERMISSIONS_REQUESTED = "permissions_requested"

    /** Converts dp to px at the device's density. */
    @JvmStatic
    fun dpToPx(dp: Int): Int =
        (dp * ActivityProvider.context.resources.displayMetrics.density + 0.5f).toInt()

    /** The display's full size in px, system bars included. */
    @JvmStatic
    fun getRealScreenSize(context: Context): Point {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        @Suppress("DEPRECATION")
        wm.defaultDisplay.getRealSize(size)
        return size
    }

    @JvmStatic
    fun getScreenDiagonalInches(context: Context): Double {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        wm.defaultDisplay.getRealMetrics(metrics)
        val w = metrics.widthPixels / metrics.xdpi.toDouble()
        val h = metrics.heightPixels / metrics.ydpi.toDouble()
        return sqrt(w * w + h * h)
    }

    /** True when the device draws its navigation buttons on screen rather than having keys. */
    @JvmStatic
    fun hasOnScreenNavigation(context: Context): Boolean {
        val hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey()
        val hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
        return !hasMenuKey && !hasBackKey
    }

    /** The navigation bar's height in px, 0 where the system declares none. */
    @JvmStatic
    fun getNavigationBarHeight(context: Context): Int {
        val res = context.resources
        val id = res.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) res.getDimensionPixelSize(id) else 0
    }
}
