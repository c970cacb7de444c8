/*
 * Builds the overflow menu's entries from license, build, debug, remote config and location state.
 * rebuildItems clears items and refills them in a fixed order: buy offer, debug entries, settings,
 * weather, landscape, radar, share, wallpaper, rate, help and a remote notification. Each entry is
 * added only when its conditions hold. updateItems rebuilds and then drops the landscape and radar
 * entries according to the window state in the public fields, while setVariant rebuilds at once.
 * locationInfo must be assigned before any rebuild, because the radar lookups read it.
 */
package app.activity

import app.core.DebugFlags
import app.flags.AppBuildInfo
import app.random.RandomUtils
import i18n.Strings
import rs.lib.mp.ui.ViewModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.radar.YoRadar

class MenuViewModel : ViewModel() {
    lateinit var locationInfo: LocationInfo

    private var wallpaperSupported: Boolean = false

    /** The window's state the menu is built for, set before updateItems. */
    var landscapeButtonEnabled: Boolean = true
    var cloudy: Boolean = false
    var isRadarAvailable: Boolean = false
    var orientation: Int = 0

    var storeShotsEnabled: Boolean = false
    var videoCaptureEnabled: Boolean = false

    /**
     * Refilled on each rebuild with update weather, surprises and, where supported, the alarm
     * clock.
     */
    private val defaultItems = ArrayList<MenuItem2>()

    val items = ArrayList<MenuItem2>()

    /**
     * Variant 2 adds the Report Weather entry on production builds that are not web.
     */
    private var variant: Int = 1
    val updater: SurpriseMenu = SurpriseMenu(this)

    companion object {
    }

    fun setWallpaperSupported(value: Boolean) {
        this.wallpaperSupported = value
    }

    fun setVariant(index: Int) {
        this.variant = index
        rebuildItems()
    }

    fun rebuildItems() {
        // The surprise updater reloads before this menu's lists are refilled.
        updater.loadItems()

        defaultItems.clear()
        val updateItem = MenuItem2("update_weather", "refresh", Strings.localize("Update Weather"))

        defaultItems.add(updateItem)

        val surprisesItem = MenuItem2("surprises", "cake", Strings.localize("Surprises"))

        defaultItems.add(surprisesItem)

        if (AppBuildInfo.isSupportedDevice() && YoModel.isAlarmClockSupported) {
            val alarmClockItem = MenuItem2("alarm_clock", null, Strings.localize("Alarm Clock"))

            defaultItems.add(alarmClockItem)
        }

        items.clear()

        // The buy offer needs a supported device, a free license that is not a trial, and ads
        // available. It also needs neither the banners flag nor the consent flag set. A license
        // that can unlock for people sees the offer only under verbose logging.
        if (AppBuildInfo.isSupportedDevice()
            && YoModel.licenseManager.isFree()
            && YoModel.isAdsAvailable
            && !YoModel.licenseManager.isTrial()
            && (!YoModel.licenseManager.canUnlockForPeople || DebugFlags.verboseLogging)
            && !DebugFlags.bannersEnabled
            && !DebugFlags.consentGiven
        ) {
            val variants = arrayOf(
                "No limits!",
                "Remove limitations",
                "Remove ads",
                "Get Full Version"
            )
            // A random wording is picked on each rebuild. detail keeps the English key, and title
            // carries its translation.
            val detail: String = variants[RandomUtils.randomIndex(variants)]
            val title: String = Strings.localize(detail)
            val buyItem = MenuItem2("buy_unlimited", 3, "yowindow_circle", title)
            buyItem.highlighted = true
            buyItem.detail = detail

            val discount = YoModel.licenseManager.getDiscountPercent()

            // In a sale the title shows the discount, so 30 gives "Sale! 30% off". This happens
            // only if the user has not yet tried the introductory subscription.
            if (YoModel.licenseManager.isSaleMode && !YoModel.billingModel.hasUserTriedIntroductorySubscription) {
                buyItem.title = Strings.localizeFormat("Sale! {0}% off", "" + discount)
                buyItem.endTime = 0xFF2FA900L
                buyItem.startTime = 0xffFFffFFL
                buyItem.saleMode = true
            }
            items.add(buyItem)
        }

        // The test and debug entries share the same condition, so they always appear together.
        if (DebugFlags.verboseLogging || DebugOptions.isDebugMode) {
            val item = MenuItem2("test", null, "Test")
            item.emoji = "\uD83D\uDE80" // rocket
            items.add(item)
        }

        if (DebugOptions.isDebugMode || DebugFlags.verboseLogging) {
            val item = MenuItem2("debug", null, "Debug")
            item.emoji = "\uD83C\uDF5E" // bread
            items.add(item)
        }
        if (DebugFlags.debugMode) {
            if (DebugFlags.bannersEnabled) {
                val item = MenuItem2("store_shots", null, Strings.localize("Store shots"))
                items.add(item)
            }
            if (DebugFlags.consentGiven) {
                val item = MenuItem2("video_capture", null, Strings.localize("Video capture"))
                items.add(item)
            }
        }
        var text = Strings.localize("Options")
        // When localization returns the key unchanged, the label becomes Settings instead.
        if (text == "Options")
            text = "Settings"
        val settingsItem = MenuItem2("settings", "settings", text)
        items.add(settingsItem)
        if (variant == 2 && AppBuildInfo.isProduction() && !AppBuildInfo.isWeb) {
            val item = MenuItem2("report_weather", "report_weater", Strings.localize("Report Weather"))
            items.add(item)
        }
        val weatherItem = MenuItem2("weather", "cloud_queue_grey", Strings.localize("Weather"))
        items.add(weatherItem)

        val landscapeItem = MenuItem2("landscape", "landscape", Strings.localize("Landscape"))
        items.add(landscapeItem)

        // Label and icon are looked up even when the radar entry is left out.
        val radarSupported = YoRadar.isRadarAvailable(locationInfo) && YoModel.isMapAvailable
        val radarLabel = YoRadar.findRadarLabel(locationInfo)
        val radarIconId = YoRadar.findRadarIconId(locationInfo)
        if (radarSupported) {
            val radarItem = MenuItem2("radar", radarIconId, radarLabel)
            items.add(radarItem)
        }

        // The separator sits just above Share and appears only with it.
        if (AppBuildInfo.isSupportedDevice() && YoModel.isShareAvailable) {
            items.add(MenuItem2.createSeparator())

            val shareItem = MenuItem2("share", "share", Strings.localize("Share"))
            items.add(shareItem)
        }

        if (wallpaperSupported && YoModel.isWallpaperAvailable) {
            val item = MenuItem2("wallpaper", "wallpaper", Strings.localize("Set As Wallpaper"))
            items.add(item)
        }

        // Rate shows when GeneralOptions.isRateRequired holds or when isRateClickedExpired does
        // not.
        if (AppBuildInfo.isSupportedDevice() && YoModel.isRateAvailable && (GeneralOptions.isRateRequired() || !GeneralOptions.isRateClickedExpired())) {
            val title = Strings.localize("Rate YoWindow")
            val item = MenuItem2("rate", "heart", title)
            items.add(item)
        }

        // Both branches use the id help; only the icon and label differ.
        if (AppBuildInfo.isWeb) {
            items.add(MenuItem2("help", "send", Strings.localize("Report issue")))
        } else {
            items.add(MenuItem2("help", "ambulance", Strings.localize("Problem?")))
        }

        var overflowText = YoModel.remoteConfig.getString("overflow_notification_text")
        // A missing or empty remote text adds nothing. Otherwise the text also serves as the
        // localization key.
        if (overflowText != "" && overflowText != null) {
            // Unless remote config marks it as not an ad, the notification is an ad. It then gets
            // kind 3, the same as the buy offer, and is shown only to free users.
            val isAd = !YoModel.remoteConfig.getBoolean("overflow_notification_not_ad")
            // ad notifications are shown to free users only
            if (!isAd || YoModel.licenseManager.isFree()) {
                overflowText = Strings.localize(overflowText)
                val item = MenuItem2(
                    "notification",
                    if (isAd) 3 else 0,
                    "yowindow_square",
                    overflowText
                )
                items.add(item)
            }
        }
    }

    /** Amelie's surprise clears the clouds away, so it is offered while the sky is cloudy. */
    fun isAmelieEnabled(): Boolean = cloudy

    /** The balloon fiesta is offered while the sky is clear enough to see the balloons. */
    fun isFiestaEnabled(): Boolean = !cloudy

    /** Rebuilds the items for the state last set: no landscape item while the landscape can't be
     * changed, no radar item where the radar is not available. */
    fun updateItems() {
        rebuildItems()
        if (!landscapeButtonEnabled) items.removeAll { it.id == "landscape" }
        if (!isRadarAvailable) items.removeAll { it.id == "radar" }
    }

    override fun onDispose() {
    }
}
