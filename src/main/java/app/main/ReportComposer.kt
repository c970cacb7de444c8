/*
 * Builds the text for two emails: a detailed diagnostics report and a short support request. Both
 * are headed by a subject line that describes the build, location, weather providers and
 * landscape. Subclasses supply footerInfo, which is appended to the subject, and extraInfo, which
 * goes into the diagnostics body. sendReport also records an exception through CrashReporting,
 * with the subject and client id as keys.
 */
package app.main

import app.flags.AppBuildInfo
import app.flags.LayoutSizeResolver
import app.flags.KeyValueStore
import app.telemetry.CrashReporting
import app.time.TimeUtils
import app.core.Clock
import app.core.LogFlags
import i18n.Strings
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.pixi.DensityUtils
import app.download.ChangeNotifier
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.server.YoServer
import yo.lib.mp.model.storeName

abstract class ReportComposer(private val win: YoWindow) {
    /**
     * Short platform code used in the subject. It differs from the lowercase names that sendReport
     * uses to build the recipient.
     */
    private val platformName: String
        get() {
            val flags = AppBuildInfo
            return if (flags.isAndroid()) {
                "A"
            } else if (flags.isIos()) {
                "iOS"
            } else {
                "?"
            }
        }

    protected abstract val footerInfo: String?

    protected abstract val extraInfo: String

    /**
     * Body of the detailed report: device and server facts, then the last selected id, extraInfo,
     * an optional log tail, settings, options JSON and the location repository JSON. It requires
     * mainResolvedId to be set, because checkNotNull throws otherwise. As a side effect it sets
     * the calendar from TimeUtils.getCalendar to the main location's time zone.
     */
    private fun buildDiagnostics(): String {
        val model = YoModel
        val locationManager = model.locationManager
        val mainResolvedId = checkNotNull(win.momentContext.location.mainResolvedId)
        val info = LocationInfoCollection.get(mainResolvedId)
        TimeUtils.setTimeZone(TimeUtils.getCalendar(), info.timeZone)

        val builder = StringBuilder()
        builder.append("store=").append(YoModel.store).append("\n")
        val flags = AppBuildInfo
        builder.append("sdk_int=").append(flags.sdkVersion).append("\n")
        builder.append("serverUrl=").append(YoServer.serverUrl).append("\n")
        val density = flags.density
        val dpi = flags.densityDpi
        val dpiId = DensityUtils.INSTANCE.getDensityNames()[LayoutSizeResolver.getDpi()]

        builder.append("density=").append(density)
            .append(", dpi=").append(dpi)
            .append(", dpiId=").append(dpiId)
            .append(", screen: ").append(flags.screenWidth).append("x").append(flags.screenHeight)
            .append(", clientId: ").append(GeneralSettings.clientId)
        val report = builder.toString()
        // The log tail is fetched with a limit of 100000 and is included only while
        // LogFlags.enabled is true.
        return report + win.lastSelectedId +
                "\n" + extraInfo +
                if (LogFlags.enabled) {
                    "\nlog...\n${LogFlags.getTail(100000)}"
                } else {
                    ""
                } + "\nSettings...\n" +
                KeyValueStore.dumpAll() +
                JsonUtils.toJsonString(model.options.writeJson()) +
                """
            LocationManager...
            ${locationManager.repository.formatJson()}
            """.trimIndent() +
                "Locations...\n" + LocationInfoCollection
    }

    /**
     * Builds a space-separated subject that starts with s. It adds the version name, a licence
     * tag, the channel (except on iOS), version info, platform and suffix. Then come the main
     * location id and title, store, domain and lock flags, providers, station, server, footerInfo
     * and launch count. Last come a custom landscape name and, when geolocation is on, coordinates
     * to four decimals. Both location ids must be set.
     */
    private fun buildSubject(s: String): String {
        val flags = AppBuildInfo
        var report = s

        report += " " + flags.versionName
        val model = YoModel
        // The licence tag is f or u, with s added when the licence is subscription-powered and
        // unlimited; for example, a free unlimited subscription gives fs.
        val versionSuffix = if (YoModel.isFree) "f" else "u"
        val locationManager = model.locationManager
        val licenseManager = model.licenseManager
        report += (if (licenseManager.isSubscriptionPowered && licenseManager.isUnlimited) versionSuffix + "s" else versionSuffix) + " "

        if (!flags.isIos()) {
            report += flags.channel() + ","
        }

        report += AppBuildInfo.versionInfo() + " " + platformName + flags.suffix()
        val mainResolvedId = checkNotNull(win.momentContext.location.mainResolvedId)
        val mainId = checkNotNull(win.momentContext.location.mainId)
        val info = LocationInfoCollection.get(mainResolvedId)
        report += " " + mainResolvedId + " " + info.formatTitleWithSubtitle()
        if (info.isAutoDetected()) {
            report += " auto"
        }

        report += " " + storeName(YoModel.store)

        if ("mirror.example" == YoModel.rootDomain) {
            report += " mirror.example"
        }

        if (ChangeNotifier.isEnabled()) {
            report += " ilocked"
        }
        val currentProviderId = locationManager.findSelectedProviderId(mainId, "current")
        val forecastProviderId = locationManager.findSelectedProviderId(mainId, "forecast")
        // Foreca pairs are reported by name only, other providers are listed one by one
        var providerName: String? = null
        // Example: forecast foreca with current foreca-nowcasting yields the single token
        // foreca-nowcasting. Forecast foreca with any other current id leaves providerName null
        // and falls through to the per-provider branch.
        if ("foreca" == forecastProviderId) {
            if ("foreca" == currentProviderId) {
                providerName = " " + "foreca"
            } else if ("foreca-nowcasting" == currentProviderId) {
                providerName = " " + "foreca-nowcasting"
            }
        }
        if (providerName == null) {
            providerName = ""
            // Either id may be null, and then its token is left out.
            if (currentProviderId != null) {
                providerName += " current=$currentProviderId"
            }
            if (forecastProviderId != null) {
                report += " forecast=$forecastProviderId"
            }
        }
        report += providerName
        val station = info.stationInfo
        if (station != null) {
            report += " station=" + station.id
        }
        report += " " + "s:" + YoServer.serverName
        report += footerInfo
        val launchCount: Long = GeneralSettings.activitySessionCount
        report += " n=$launchCount"

        val landscapeInfoCollection = model.landscapeManager
        val landscapeId = landscapeInfoCollection.findLandscapeIdForLocationId(mainId)
        val landscapeId2 = landscapeInfoCollection.resolveLandscapeId(landscapeId)
        val defaultLandscapeId = landscapeInfoCollection.getDefaultLandscapeId()
        // A landscape counts as custom only when the id found for the main location differs from
        // the default id. The name tail below is built from the resolved id landscapeId2.
        val isCustomLandscape = landscapeId != defaultLandscapeId


        if (isCustomLandscape) {
            val landscapeNameTail: String
            // #random is reported with the short id of the landscape it resolved to, and URL
            // landscapes with their own short id. Any other landscape is named by its manifest
            // name, or picture landscape when there is no info or manifest. A manifest without a
            // name makes checkNotNull throw.
            if ("#random" == landscapeId) {
                landscapeNameTail = "#random/" + LandscapeServer.getShortId(landscapeId2)
            } else if (LandscapeServer.isLandscapeUrl(landscapeId2)) {
                landscapeNameTail = "#" + LandscapeServer.getShortId(landscapeId2)
            } else {
                val landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId2)
                landscapeNameTail = if (landscapeInfo == null) {
                    "picture landscape"
                } else landscapeInfo.manifest?.let { checkNotNull(it.name) } ?: "picture landscape"
            }
            report += " " + landscapeNameTail
        }

        if (locationManager.isGeoLocationEnabled) {
            report += " " + Clock.format(locationManager.geoLocationInfo.latitude, "%.4f") + "," + Clock.format(locationManager.geoLocationInfo.longitude, "%.4f")
        }
        return report
    }

    /**
     * Localized greeting block that prefills the support email body. It ends with a blank line
     * under which the user writes.
     */
    private fun buildUserMessage(): String {
        var report = Strings.localize("YoWindow Weather")
        report += "\n"

        report += Strings.localize("What exactly went wrong?")
        report += " "

        report += Strings.localize("We need a maximum of details.")
        report += "\n"

        report += "\n"

        return report
    }

    /**
     * The recipient is the platform name plus a fixed domain suffix, with android on Android.
     * Email goes out only when YoModel.isEmailAvailable is true, but the CrashReporting keys and
     * the exception are recorded every time.
     */
    fun sendReport() {
        val flags = AppBuildInfo
        val platformName: String = if (flags.isAndroid()) {
            "android"
        } else if (flags.isIos()) {
            "ios"
        } else {
            "support"
        }

        val type = "@app.example"
        val address = platformName + type

        val subject = buildSubject(flags.appId() + " " + "detailed report")
        val report = buildDiagnostics()
        if (YoModel.isEmailAvailable) {
            win.nativeUi.sendEmail(address, subject, report)
        }
        val crashReporting = CrashReporting
        crashReporting.setStringKey("clientId", GeneralSettings.clientId)
        crashReporting.setStringKey("subject", subject)
        // The exception is never thrown; it is only recorded, after the clientId and subject keys
        // have been set.
        crashReporting.recordException(IllegalStateException("report"))
        crashReporting.logCustomKeys()
    }

    /**
     * Unlike sendReport, this attaches no diagnostics and calls sendEmail without checking
     * isEmailAvailable.
     */
    fun sendSupportRequest() {
        val subject = buildSubject(Strings.localize("YoWindow Report"))
        val message = buildUserMessage()
        win.nativeUi.sendEmail("support@app.example", subject, message)
    }
}
