package app.flags

import android.Manifest
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import app.android.DeviceUtils
import app.core.ActivityProvider
import yo.app.R

/**
 * The device's form factor (phone, tablet, large tablet, TV) and the few switches that follow
 * from it and from the platform. Read once from the resources and kept; [refresh] reads again,
 * after a configuration change.
 */
object Flags {
    private var isRead = false
    private var tablet = false
    private var largeTablet = false
    private var tv = false
    private var smallestWidthDp = 0

    private fun ensureRead() {
        if (!isRead) refresh()
    }

    /** Reads the form factor again from the current resources. */
    @JvmStatic
    fun refresh() {
        val context = ActivityProvider.context
        val res = context.resources
        tablet = res.getBoolean(R.bool.large_screen)
        largeTablet = res.getBoolean(R.bool.very_large_screen)
        tv = DeviceUtils.isTelevision(context)
        smallestWidthDp = res.configuration.smallestScreenWidthDp
        isRead = true
    }

    /** A tablet of any size: the large_screen resource is set. */
    @get:JvmName("tabletValue")
    val isTablet: Boolean
        get() {
            ensureRead()
            return tablet
        }

    @JvmStatic
    fun isTablet(): Boolean = isTablet

    /** The location search closes on a tap beside it while in landscape, where it leaves room at the side. */
    @JvmStatic
    fun dismissOnLandscapeTap(): Boolean = true

    /** The location search closes on any tap beside it on tablets, where it floats at a fixed width. */
    @JvmStatic
    fun dismissOnAnyTap(): Boolean = isTablet

    /** A tablet with room to spare: the very_large_screen resource is set. */
    val isLargeTablet: Boolean
        get() {
            ensureRead()
            return largeTablet
        }

    /** Neither a tablet nor a TV. */
    val isPhone: Boolean
        get() {
            ensureRead()
            return !tablet && !tv
        }

    @JvmStatic
    fun isTv(): Boolean {
        ensureRead()
        return tv
    }

    /** A small phone screen, under 360 dp on its shorter side. */
    @JvmStatic
    fun isCompact(): Boolean {
        ensureRead()
        return smallestWidthDp in 1..359
    }

    /** Other apps are offered on phones and tablets; not on TV. */
    @JvmStatic
    fun isCrossPromoEnabled(): Boolean = !isTv()

    /** The app holds a location permission, so the device's position may be read. */
    @JvmStatic
    fun isGeoLocationAllowed(): Boolean {
        val context = ActivityProvider.context
        return context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED ||
            context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED
    }

    /** The device's location services are on, so a position can be asked for. */
    @JvmStatic
    fun isLocationEnabled(): Boolean = app.android.DeviceUtils.isLocationEnabled(ActivityProvider.context)

    /** Before Android 5 the platform's TLS can't reach current HTTPS servers. */
    @JvmStatic
    fun isPlainHttpRequired(): Boolean = Build.VERSION.SDK_INT < 21

    /** A legend title may be wider than its bar where the screen has room: not on phones. */
    @JvmStatic
    fun isWideLegendTitle(): Boolean = !isPhone

    /** The inspector's alternate page layout (more rows a page), as the locale settings choose. */
    @JvmStatic
    fun alternateLayout(): Boolean = i18n.Strings.alternateLayout

    @JvmStatic
    fun openUrl(url: String) {
        AppBuildInfo.openUrl(url)
    }

    /** The installed app is a debuggable build. */
    @JvmStatic
    fun isDebugBuild(): Boolean =
        (ActivityProvider.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /** Debug behaviour is on: a debuggable build, or debug switched on at run time. */
    @JvmStatic
    fun isDebug(): Boolean = isDebugBuild() || AppBuildInfo.isDebugEnabled()

    /** A build for the team's own testing, not for the store: a debuggable one. */
    @JvmStatic
    fun isInternalTestBuild(): Boolean = isDebugBuild()

    @JvmStatic
    fun isAndroid(): Boolean = true

    /** The live wallpaper's screen: WallpaperViewController in debug builds, WallpaperViewScreen otherwise. */
    fun useWallpaperViewController(): Boolean = isDebugBuild()

    /** The user may delete own and imported landscapes. */
    @JvmStatic
    fun canDeleteLandscapes(): Boolean = true

    /** A deleted landscape's files are left for the next full reload instead of being cleared at once. */
    @JvmStatic
    fun skipReloadAfterDelete(): Boolean = false

    @JvmStatic
    fun sdkVersion(): Int = Build.VERSION.SDK_INT

    /** The app's version name, as the store shows it. */
    @get:JvmName("version")
    val version: String
        get() = AppBuildInfo.versionName

    @JvmStatic
    fun getVersion(): String = version

    /** The build's number (the version code), as servers are told it. */
    @JvmStatic
    fun buildId(): String = AppBuildInfo.versionCodeString

    /** A small phone screen; see [isCompact]. */
    @JvmStatic
    fun isSmallScreen(): Boolean = isCompact()

    /** Dialogs use their thin-rail layout on phones, the fat-rail one on tablets and TV. */
    fun useThinRail(): Boolean = isPhone

    /** A large tablet's screen. */
    @JvmStatic
    fun isLargeScreen(): Boolean = isLargeTablet

    /** Layouts stack their columns on a phone's narrow screen. */
    val isNarrowLayout: Boolean
        get() = isPhone

    /** Titles are centred in the header on phones; tablets and TV put them at the start. */
    val isTitleCentered: Boolean
        get() = isPhone

    /** The device is worked by touch; a TV by its remote. */
    @JvmStatic
    fun isTouchDevice(): Boolean = !isTv()

    /** The screen's width in pixels. */
    val screenWidth: Float
        get() = AppBuildInfo.screenWidth.toFloat()

    /** The user may report the weather at the home location: on phones and tablets, not on TV. */
    @JvmStatic
    fun isWeatherReportEnabled(): Boolean = !isTv()

    /** A phone's screen has room for the extra toolbar buttons only while the stage is in portrait. */
    @JvmStatic
    fun requiresInteractiveStage(): Boolean = isPhone
}
