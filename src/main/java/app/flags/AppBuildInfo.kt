package app.flags

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.view.ViewConfiguration
import app.android.DeviceUtils
import app.core.ActivityProvider
import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import text.CharClass

object AppBuildInfo {
    private val screenHeightLazy = lazy(ScreenHeightProvider)
    private val screenWidthLazy = lazy(ScreenWidthProvider)
    @JvmField
    var debugEnabled = false
    /** A development build: debuggable, as [app.flags.Flags.isDebugBuild] reads; only such a build queues its debug work. */
    val debug: Boolean
        get() = Flags.isDebugBuild()
    @JvmField
    var devMode = false
    /** Whether the background work (WorkManager jobs: downloads, checks, purges) is scheduled. */
    @JvmField
    var workEnabled = true
    /** Whether the host follows the screen turning on and off (screenOnSignal, screenOffSignal). */
    @JvmField
    var trackScreenState = true
    /** Whether this build may show the ongoing (temperature) notification. */
    @JvmField
    var ongoingNotificationAllowed = true
    /** Whether a widget with two sizes gets one landscape and one portrait view instead of a sized set. */
    @JvmField
    var landscapePortraitViewsEnabled = false

    /** The form factor and the switches that follow from it, as callers reach them from here. */
    @JvmField
    val Flags = app.flags.Flags

    val flags: app.flags.Flags
        get() = app.flags.Flags

    @JvmField
    val featureFlagF = true
    /**
     * A case-insensitive substring match on the manufacturer, computed once when the object loads.
     */
    private val isXiaomi = Build.MANUFACTURER.lowercase().contains("Xiaomi".lowercase())
    @JvmField
    val featureFlagG = true

    @JvmField
    val featureFlagE = true

    /**
     * True for Samsung devices on SDK 33 or newer, or whenever verbose logging is on.
     */
    @JvmField
    val needsSamsungWorkaround = Build.MANUFACTURER.lowercase().contains(
            "Samsung".lowercase()).let {
            it && sdkVersion >= 33
        } || DebugFlags.verboseLogging

    @JvmField
    val featureFlagD = true

    /**
     * Built fresh on each read, in whole megabytes of 1048576 bytes, truncated. Free here is max
     * minus total: max 512MB and total 200MB give 312MB. The runtime's own free memory is listed
     * separately.
     */
    @JvmStatic
    val memoryInfo: String
        get() = "Memory...\n\tAvailable: " + Runtime.getRuntime().maxMemory() / 1048576L + "MB\n\tConsumed: " + Runtime.getRuntime().totalMemory() / 1048576L + "MB\n\tFree: " + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()) / 1048576L + "MB\n\tRuntime.getRuntime().freeMemory(): " + Runtime.getRuntime().freeMemory() / 1048576L + "MB"

    @JvmStatic
    val density: Float
        get() {
            // The Xiaomi Mi A1 gets a fixed density value
            val model = Build.MODEL
            val manufacturer = Build.MANUFACTURER
            val displayMetrics =
                ActivityProvider.instance.context.resources.displayMetrics
            val density: Float =
                if (isXiaomi && "Mi A1".equals(
                        model,
                        true
                    )
                ) {
                    2.51875f
                } else {
                    displayMetrics.density
                }
            return density
        }

    @JvmStatic
    val model: String
        get() = Build.MODEL

    /**
     * Scales density by 160 and truncates: 2.51875 gives 403.
     */
    @JvmStatic
    val densityDpi: Int
        get() = (density * 160F).toInt()

    @JvmStatic
    val touchSlop: Int
        get() = ViewConfiguration.get(ActivityProvider.instance.context).scaledTouchSlop

    fun isDevMode(): Boolean {
        return devMode
    }

    /** Screens that lock the orientation do so on phones only; tablets keep turning. */
    fun isOrientationLockEnabled(): Boolean = Flags.isPhone

    /** Reading landscape files outside the app's own folders needs the storage permission before scoped storage (Android 10). */
    fun isStoragePermissionRequired(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    /** Build switch: local landscapes are identified by a file:// landscape id, not by their bare absolute path. */
    fun useAbsolutePathIds(): Boolean = false

    /** The user's system font scale; 1 is the normal text size. */
    private val fontScale: Float
        get() = ActivityProvider.instance.context.resources.configuration.fontScale

    /** Text set larger than normal (from 1.15), short of the largest sizes. */
    fun useLargeFonts(): Boolean = fontScale >= 1.15f && fontScale < 1.3f

    /** Text set to the largest sizes (1.3 and up). */
    fun useExtraLargeFonts(): Boolean = fontScale >= 1.3f

    /** Text set smaller than normal, or a small phone screen. */
    fun useCompactFonts(): Boolean = fontScale < 1f || Flags.isCompact()

    /** Whether a renderer counts as ready only while its scene holds a live GL context. */
    fun isContextCheckEnabled(): Boolean = true

    val isXiaomiDevice: Boolean
        get() = isXiaomi

    fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        // Started with the new-task flag. If no app can handle the URL, the exception is logged
        // and not rethrown.
        intent.setFlags(268435456 /* FLAG_ACTIVITY_NEW_TASK */)
        intent.setData(Uri.parse(url))
        try {
            ActivityProvider.instance.context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log2.logException(e)
        }
    }

    fun collectGarbage() {
        Runtime.getRuntime().gc()
        // The toast is posted to the main thread, so this can be called from any thread.
        Clock.mainThreadInstance().post(action = GcToastAction)
    }

    val versionCodeString: String
        get() = "" + versionCode

    val versionCode: Long
        get() {
            val activityProvider = ActivityProvider.instance
            val packageInfo: PackageInfo =
                activityProvider.context.packageManager.getPackageInfo(
                    activityProvider.context.packageName,
                    0
                )
            // longVersionCode exists only from API 28; older devices widen the int versionCode.
            return if (Build.VERSION.SDK_INT >= 28) packageInfo.longVersionCode else packageInfo.versionCode
                .toLong()
        }

    val versionName: String
        get() {
            val activityProvider = ActivityProvider.instance
            return activityProvider.context.packageManager.getPackageInfo(activityProvider.context.packageName, 0).versionName
        }

    val manufacturer: String
        get() = Build.MANUFACTURER

    /**
     * Measured on first read and cached for the process, so later rotations or resizes are not
     * reflected.
     */
    val screenHeight: Int
        get() = screenHeightLazy.value

    val screenWidth: Int
        get() = screenWidthLazy.value

    val doubleTapTimeout: Long
        get() = ViewConfiguration.getDoubleTapTimeout().toLong()

    val freeMemory: Long
        get() = Runtime.getRuntime().freeMemory()

    val maxMemory: Long
        get() = Runtime.getRuntime().maxMemory()

    val osName: String
        get() = "Android"

    val sdkVersion: Int
        get() = Build.VERSION.SDK_INT

    val osRelease: String
        get() = Build.VERSION.RELEASE

    val totalMemory: Long
        get() = Runtime.getRuntime().totalMemory()

    fun isSupportedDevice(): Boolean {
        return true
    }

    /** Whether the landscape card opens as a dialog-style activity: on large screens. */
    val isDialogCard: Boolean
        get() = screen.ScreenInfo.isLarge()

    val isTablet: Boolean
        get() = Flags.isTablet

    /** A tablet with a large screen. */
    fun isLargeTablet(): Boolean = isTablet && screen.ScreenInfo.isLarge()

    val isTv: Boolean
        get() = Flags.isTv()

    fun isLetterChar(chr: Char): Boolean {
        return CharClass.isLetter(chr)
    }

    val isWeb: Boolean
        get() = false

    /** This build runs on Android (the shared model code also asks on other platforms). */
    @get:JvmName("isAndroidPlatform")
    val isAndroid: Boolean
        get() = true

    fun isAndroid(): Boolean = isAndroid

    val platform: String
        get() = "Android"

    val isPhone: Boolean
        get() = Flags.isPhone

    /** A phone's screen is laid out compactly: a dialog drops its picture in landscape. */
    fun isCompactLayout(): Boolean = isPhone

    /** A phone's header is compact (one button slot at the edge); a tablet's is wide. */
    fun isCompactHeader(): Boolean = isPhone
    fun isWideLayout(): Boolean = isTablet

    /** The Android build offers the location onboarding at the first start. */
    fun isOnboardingEnabled(): Boolean = isAndroid

    /** No desktop build is made of this app. */
    val isDesktop: Boolean
        get() = false

    /** This build runs on phones and tablets, the mobile platforms (no desktop or web build). */
    fun isMobile(): Boolean = !isDesktop && !isWeb

    /** No iOS build is made of this app. */
    fun isIos(): Boolean = false

    /** The application id (the package name), which names the app in reports. */
    fun appId(): String = ActivityProvider.instance.context.packageName

    /**
     * Guides are skipped on automated runs (the monkey exerciser, Firebase Test Lab), where no one
     * reads them and they would cover the screens under test.
     */
    fun shouldSkipGuides(): Boolean {
        if (android.app.ActivityManager.isUserAMonkey()) return true
        val resolver = ActivityProvider.instance.context.contentResolver
        return "true" == android.provider.Settings.System.getString(resolver, "firebase.test.lab")
    }

    /** Launches of the free version in this process, counted as each window's guides start. */
    var freeLaunchCount = 0
        private set

    fun onFreeLaunch() {
        freeLaunchCount++
    }

    /** The screen's height in pixels. */
    fun height(): Int = screenHeight

    /** The water effects need OpenGL ES 2.0, which the device must report. */
    val isWaterSupported: Boolean
        get() {
            val am = ActivityProvider.context.getSystemService(android.content.Context.ACTIVITY_SERVICE) as android.app.ActivityManager
            return am.deviceConfigurationInfo.reqGlEsVersion >= 0x20000
        }

    fun isDigitChar(chr: Char): Boolean {
        return CharClass.isDigit(chr)
    }

    fun isLowEnd(): Boolean {
        isSupportedDevice()
        return false
    }

    fun isProduction(): Boolean {
        // Production means neither debug nor dev mode is on.
        return !isDebugEnabled() && !isDevMode()
    }

    fun isDebugEnabled(): Boolean {
        return debugEnabled
    }

    // A restricted build is a store build with sales, ads and landscape locking turned off; this build is not one.
    fun isRestrictedBuild(): Boolean = false

    fun isEmailRestrictedBuild(): Boolean = false

    fun isGeoLocationSupported(): Boolean = isAndroid

    fun getVersion(): String = versionCodeString

    fun getBuildId(): String = versionName

    /** The build's release channel, as reports name it: dev, debug or release. */
    fun channel(): String = if (isDevMode()) "dev" else if (isDebugEnabled()) "debug" else "release"

    /** The version as reports give it: name and code, e.g. "6.2.1 (1054)". */
    fun versionInfo(): String = "$versionName ($versionCodeString)"

    /** Marks a report from a non-production build: "d" for debug or dev, empty for production. */
    fun suffix(): String = if (isProduction()) "" else "d"
}
