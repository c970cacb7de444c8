package app.settings.debug

import app.billing.PurchaseInfo
import app.flags.AppBuildInfo
import app.model2.Bookmark
import app.model2.Counter
import app.model2.Group
import app.model2.Page
import app.units.UnitSystems
import i18n.Strings
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.SoundOptions
import yo.lib.mp.model.options.UiOptions

class AppSettingsScreen : SettingsMenuBase() {
    var callback: (() -> Unit)? = null

    override fun onDispose() {
    }

    override val title: String? = Strings.title()

    /**
     * Current purchase from the billing model, read again on each access; whether it is null
     * decides which of the two Subscription pages can be enabled.
     */
    private val label: PurchaseInfo?
        get() = YoModel.billingModel.purchase

    private fun isSubscriptionActive(): Boolean {
        return YoModel.licenseManager.isSubscriptionPowered
    }

    /**
     * Nodes appear in the order they are added, and the initial clear() makes repeated calls
     * rebuild the menu rather than duplicate it.
     */
    override fun buildItems() {
        clear()
        val group = Group("main", null)
        addNode(group)
        val flags = AppBuildInfo.flags
        if (flags.isDebugBuild()) {
            val releaseItem = Page(
                "download_new_version",
                Strings.get("Download new version!")
            )
            releaseItem.summary = Strings.get("You need to update YoWindow")
            releaseItem.selected = false
            val remoteConfig = YoModel.remoteConfig
            // The update page is enabled only when remote config reports a newer release and the
            // store is not Huawei.
            val go = remoteConfig.isNewReleaseAvailable() && YoModel.store != Store.HUAWEI
            releaseItem.enabled = go
            releaseItem.visible = true
            group.addChild(releaseItem)
        }

        if (flags.isDebugBuild()) {
            val item = Page(
                "subscription",
                Strings.get("Subscription")
            )

            item.selected = false
            // Enabled only with an active subscription, no purchase record, and
            // unlocking-for-people either not offered or already done; for example, active, label
            // null, canUnlockForPeople true and unlocked false gives false.
            item.enabled =
                isSubscriptionActive() && label == null && (!YoModel.licenseManager.canUnlockForPeople || YoModel.billingModel.isUnlockedForPeople)
            item.visible = !YoModel.billingModel.isUnlockedForPeople
            // Added as a top-level node through addNode, not as a child of the main group.
            addNode(item)

            val fullVersionItem = Page("get_full_version", Strings.get("Get Full Version"))
            fullVersionItem.summary = Strings.get("No ads") + ". " + Strings.get("Remove limitations") + "."
            fullVersionItem.selected = false
            fullVersionItem.enabled =
                YoModel.licenseManager.isFree() && YoModel.isAdsAvailable
            // An active subscription overrides the free-and-ads check, so the page is disabled
            // even under a free license.
            if (isSubscriptionActive()) {
                fullVersionItem.enabled = false
            }
            fullVersionItem.visible = true
            group.addChild(fullVersionItem)
        }
        if (flags.isDebugBuild()) {
            val notification =
                Page("notification", Strings.get("Notifications"))
            notification.enabled = YoModel.areNotificationsAvailable
            notification.summary = Strings.get("Temperature in Status Bar")
            notification.selected = false
            notification.visible = true
            group.addChild(notification)


            val wallpaper = Page("wallpaper", "Android " + Strings.get("Wallpaper"))
            wallpaper.selected = false
            wallpaper.enabled = YoModel.isWallpaperAvailable
            // Hidden whenever it is disabled, while most other pages here stay visible when
            // disabled.
            wallpaper.visible = wallpaper.enabled
            group.addChild(wallpaper)
        }
        if (flags.isDebugBuild()) {
            val alarmClock = Page("alarm_clock", Strings.get("Alarm Clock"))
            alarmClock.enabled = YoModel.isAlarmClockSupported
            alarmClock.summary = Strings.get("Wake up with YoWindow")
            alarmClock.selected = false
            alarmClock.visible = true
            group.addChild(alarmClock)
        }

        val soundGroup = Group(
            "sound_category",
            Strings.get("Sound")
        )
        addNode(soundGroup)

        val volume = Counter("sound")
        volume.selected = false
        // The counter works in whole percent: a stored volume of 0.75 shows as 75, and toInt
        // truncates, so 0.555 shows as 55.
        volume.counter.update(
            (SoundOptions.volume * 100).toInt()
        )
        volume.counter.add(VolumeSetter)
        soundGroup.addChild(volume)

        val weatherGroup = Group(
            "weather_category",
            Strings.get("Weather")
        )
        addNode(weatherGroup)

        val weather = Page("weather", Strings.get("Weather"))
        weather.selected = false
        weather.visible = true
        weatherGroup.addChild(weather)

        val unitsTitle: String? = Strings.get("Units")
        val units: Page = UnitsItem(unitsTitle)
        units.selected = false
        units.visible = true
        weatherGroup.addChild(units)

        val viewGroup = Group("view", Strings.get("View"))
        addNode(viewGroup)

        val parallaxBookmark = Bookmark("parallax_effect", Strings.get("Parallax effect"))
        parallaxBookmark.summary = Strings.get("An illusion of 3D space when you tilt the device")
        parallaxBookmark.selected = false
        parallaxBookmark.enabled = YoModel.isParallaxAvailable
        val options = GeneralOptions
        // Seeds the checkbox from the stored parallax setting; ParallaxEffectToggle writes later
        // changes back.
        parallaxBookmark.flagChanged.value = options.parallax.isEnabled
        parallaxBookmark.flagChanged.add(ParallaxEffectToggle)
        viewGroup.addChild(parallaxBookmark)

        val showLinksBookmark = Bookmark("show_copyright_bar", Strings.get("Show links bar at the bottom"))
        val model = YoModel
        if (model.licenseManager.isFree()) {
            showLinksBookmark.summary = Strings.get("Available in Full Version")
        }
        showLinksBookmark.flagChanged.value = UiOptions.getToShowCopyrightBar()
        showLinksBookmark.flagChanged.add(CopyrightBarToggle(showLinksBookmark, this))
        viewGroup.addChild(showLinksBookmark)

        if (flags.isDebugBuild()) {
            val fullScreen = Bookmark("full_screen", Strings.get("Full Screen"))
            fullScreen.enabled = !model.isSberDevice
            fullScreen.selected = false
            fullScreen.flagChanged.value = options.isImmersiveMode
            fullScreen.flagChanged.add(FullScreenToggle(fullScreen))
            viewGroup.addChild(fullScreen)
        }
        // The View group is enabled if at least one child is enabled, and once someEnabled turns
        // true it stays true; for example, parallax disabled but full screen enabled gives true.
        run {
            var someEnabled = false
            for (e in viewGroup.children) {
                if (someEnabled || e.enabled) {
                    someEnabled = true
                }
            }
            viewGroup.enabled = someEnabled
        }

        val moreGroup = Group("more", Strings.get("More"))
        addNode(moreGroup)

        val about = Page("advanced", Strings.get("Advanced"))
        about.selected = false
        about.visible = true
        moreGroup.addChild(about)

        if (flags.isDebugBuild()) {
            val widgetsItem = Page("widgets", Strings.get("Widgets"))
            widgetsItem.selected = false
            widgetsItem.enabled = YoModel.areWidgetsAvailable
            widgetsItem.visible = widgetsItem.enabled
            moreGroup.addChild(widgetsItem)
        }

        if (flags.isDebugBuild()) {
            val item = Page(
                "subscription_settings",
                Strings.get("Subscription")
            )
            item.selected = false
            // Enabled only with an active subscription that has a purchase record, and never for
            // the RuStore or AppBazar stores.
            item.enabled = 
                isSubscriptionActive() && label != null
                        && YoModel.store != Store.RUSTORE
                        && YoModel.store != Store.APPBAZAR
            
            // Visibility depends only on an unlimited subscription, independent of whether the
            // page is enabled.
            item.visible = YoModel.billingModel.isUnlimitedSubscribed
            moreGroup.addChild(item)
        }

        if (flags.isDebugBuild()) {
            val rate = Page("rate", Strings.get("Rate YoWindow"))
            rate.enabled = YoModel.isRateAvailable
            rate.selected = false
            rate.visible = true
            moreGroup.addChild(rate)
        }

        val aboutItem: Page = Page("about", Strings.get("About"))
        aboutItem.selected = false
        aboutItem.visible = true
        moreGroup.addChild(aboutItem)

        val getFullVersion = Page(
            "subscription_for_people",
            Strings.get("Get Full Version")
        )
        getFullVersion.summary = Strings.get("No ads") + ". " + Strings.get("Remove limitations") + "."
        getFullVersion.selected = false
        // Requires a free license, available ads and unlocking-for-people being offered; this page
        // is appended to the main group at the very end of the build, after the More group's
        // items.
        getFullVersion.enabled = model.licenseManager.isFree()
                && YoModel.isAdsAvailable
                && model.licenseManager.canUnlockForPeople
        getFullVersion.selected = false
        group.addChild(getFullVersion)

        val debug = DebugModeItem()
        debug.selected = false
        debug.visible = true
        moreGroup.addChild(debug)
    }

    /**
     * Writes the checkbox state straight to the general parallax option.
     */
    private object ParallaxEffectToggle : (Boolean) -> Unit {
        override fun invoke(isChecked: Boolean) {
            GeneralOptions.parallax.isEnabled = isChecked
        }

    }

    private class CopyrightBarToggle(
        private val bookmark: Bookmark,
        private val screen: AppSettingsScreen
    ) : (Boolean) -> Unit {
        /**
         * A free license cannot change the option: the checkbox is forced back to true, the screen
         * callback runs and UiOptions is left untouched; otherwise the new state is stored.
         */
        override fun invoke(isChecked: Boolean) {
            if (YoModel.licenseManager.isFree()) {
                bookmark.flagChanged.value = true
                screen.callback?.invoke()
                return
            }
            UiOptions.setToShowCopyrightBar(isChecked)
        }
    }

    private class FullScreenToggle(private val myBookmark: Bookmark) : (Boolean) -> Unit {
        override fun invoke(isChecked: Boolean) {
            GeneralOptions.setImmersiveMode(myBookmark.flagChanged.value)
        }
    }

    class DebugModeItem : Page("debug", "Debug") {
        override fun onDispose2() {
            // Each onDispose2 call refreshes enabled from the current debug-mode option.
            enabled = DebugOptions.isDebugMode
        }
    }

    private object VolumeSetter : (Int) -> Unit {
        override fun invoke(value: Int) {
            // Converts whole percent back to a fraction, e.g. 40 becomes 0.4.
            SoundOptions.volume = value.toFloat() / 100.0f
        }
    }

    /**
     * A null title becomes an empty string.
     */
    class UnitsItem(title: String?) : Page("units", title ?: "") {
        override fun onDispose2() {
            // Each onDispose2 call refreshes the summary with the current unit description.
            summary = UnitSystems.describeUnits()
        }
    }

    companion object
}
