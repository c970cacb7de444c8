/*
 * Builds a debug-options menu with a single main group of checkboxes and two choosers, each seeded
 * from DebugOptions. Each one is wired to a listener object that writes the user's change back to
 * the same DebugOptions field. buildItems clears the menu first, so it can rebuild with current
 * values. The geolocation-service chooser exists only in debug builds, and both choosers depend on
 * DebugFlags.enabled. An early return in either check ends the build, so nothing after that point
 * is added.
 */
package app.settings.debug

import app.flags.AppBuildInfo
import app.model2.Bookmark
import app.model2.Chapter
import app.model2.Group
import app.core.DebugFlags
import i18n.Strings
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.GeoLocationMonitor
import yo.lib.mp.model.options.DebugOptions

class DebugSettingsScreen : SettingsMenuBase() {

    override val title: String? = Strings.get("Debug")

    override fun buildItems() {
        clear()
        val group = Group("main", null)
        addNode(group)
        val options = DebugOptions
        val nanoMonitor = Bookmark("nano_monitor", Strings.get("Nano monitor"))
        // Every checkbox follows the same pattern: seed from a DebugOptions field, then attach the
        // object that writes that same field.
        nanoMonitor.flagChanged.value = options.isNanoMonitorVisible
        nanoMonitor.flagChanged.add(NanoMonitorToggle)
        group.addChild(nanoMonitor)

        val debugPanel = Bookmark("debug_panel", Strings.get("Debug panel"))
        debugPanel.flagChanged.value = options.isPanelVisible
        debugPanel.flagChanged.add(DebugPanelToggle)
        group.addChild(debugPanel)

        val parallaxPanel = Bookmark("parallax_panel", Strings.get("Parallax panel"))
        parallaxPanel.flagChanged.value = DebugOptions.parallax.isPanelVisible
        parallaxPanel.flagChanged.add(ParallaxPanelToggle)
        group.addChild(parallaxPanel)

        val visibility = Bookmark("debug_visibility", Strings.get("Visibility"))
        visibility.flagChanged.value = options.isVisibilityVisible
        visibility.flagChanged.add(VisibilityToggle)
        group.addChild(visibility)

        val landscapes = Bookmark("do_not_lock_landscapes", Strings.get("Do not lock landscapes"))
        landscapes.flagChanged.value = options.isLandscapesLockingDisabled
        landscapes.flagChanged.add(LandscapesLockToggle)
        group.addChild(landscapes)

        val splashAds = Bookmark("disable_splash_ads", Strings.get("No splash-ads"))
        splashAds.flagChanged.value = options.isSplashAdsDisabled
        splashAds.flagChanged.add(SplashAdsToggle)

        group.addChild(splashAds)

        if (AppBuildInfo.flags.isDebugBuild()) {
            val geo = Chapter("geo_location_monitor", Strings.get("GeoLocation monitor"))
            // Without debug flags only the Huawei store still gets the chooser; otherwise it is
            // disabled, never added, and the return also skips the minimal-hours chooser below.
            if (!DebugFlags.enabled && YoModel.store != Store.HUAWEI) {
                geo.enabled = false
                return
            }
            // When no service id is stored, the monitor's default id is shown as selected.
            var value = options.locationServiceId
            if (value == null) {
                value = GeoLocationMonitor.getDefaultGeoLocationServiceId()
            }
            // Keys are the stored ids and values the labels; which fused option is offered depends
            // on whether the store is Huawei.
            geo.values["pure_android"] = "Pure Android"
            if (YoModel.store == Store.HUAWEI) {
                geo.values["huawei_fused"] = "Huawei Fused"
            } else {
                geo.values["google_fused"] = "Google Fused"
            }
            geo.changed.value = value
            geo.changed.add(LocationServiceSetter)
            group.addChild(geo)
        }

        val minHours = Chapter("minimal_hours_to_fill_screen", Strings.get("Minimal hours to fill screen"))
        val selected = (options.minHoursToFillScreen).toString()
        // Offers 19 choices, 6 through 24: i = 0 gives "6" and i = 18 gives "24". The stored hour
        // count is matched by its string form, e.g. 12 selects "12".
        for (i in 0..18) {
            val name = (6+i).toString()
            minHours.values[name] = name
        }
        minHours.changed.value = selected
        minHours.changed.add(MinHoursSetter)
        // Without debug flags the chooser is disabled and not added, and the return ends the
        // build.
        if (!DebugFlags.enabled) {
            minHours.enabled = false
            return
        }

        group.addChild(minHours)
    }

    private object NanoMonitorToggle : (Boolean) -> Unit {
        override fun invoke(isChecked: Boolean) {
            DebugOptions.isNanoMonitorVisible = isChecked
        }

    }

    private object DebugPanelToggle : (Boolean) -> Unit {
        override fun invoke(isChecked: Boolean) {
            DebugOptions.isPanelVisible = isChecked
        }

    }

    private object ParallaxPanelToggle : (Boolean) -> Unit {
        override fun invoke(isChecked: Boolean) {
            DebugOptions.parallax.isPanelVisible = isChecked
        }

    }

    private object VisibilityToggle : (Boolean) -> Unit {
        override fun invoke(isChecked: Boolean) {
            DebugOptions.isVisibilityVisible = isChecked
        }

    }

    private object LandscapesLockToggle : (Boolean) -> Unit {
        override fun invoke(isChecked: Boolean) {
            DebugOptions.isLandscapesLockingDisabled = isChecked
        }

    }

    private object SplashAdsToggle : (Boolean) -> Unit {
        override fun invoke(isChecked: Boolean) {
            DebugOptions.isSplashAdsDisabled = isChecked
        }

    }

    private object LocationServiceSetter : (String?) -> Unit {
        override fun invoke(value: String?) {
            // checkNotNull throws IllegalStateException if the chooser reports null; otherwise the
            // id is stored as given.
            DebugOptions.locationServiceId = checkNotNull(value)
        }

    }

    private object MinHoursSetter : (String?) -> Unit {
        override fun invoke(value: String?) {
            // Parses the selected label back to an Int, e.g. "12" becomes 12; a null value throws
            // IllegalStateException.
            DebugOptions.minHoursToFillScreen = checkNotNull(value).toInt()
        }

    }
}
