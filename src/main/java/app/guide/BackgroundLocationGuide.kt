/*
 * Asks for background location permission when widgets or an active wallpaper need the current
 * location. isBackgroundLocationGuideNeeded resets the stored timestamp once the permission is
 * granted. Otherwise it allows the guide only while toShow is set, at least two days after the
 * last offer, with geolocation enabled and a widget or the wallpaper present. onLaunch builds the
 * request with a matching rationale, stamps the offer time and subscribes dismissListener, which
 * stores the opt-in choice, drops the request and completes the guide unless finish was requested.
 * onStart releases a pending request when finish was already requested.
 */
package app.guide

import yo.activity.MainActivity
import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.guide2.TimerGuide
import i18n.Strings
import app.startup.BackgroundLocationPermission
import app.startup.Host
import app.time.TimeUtils
import yo.lib.mp.model.options.GeneralOptions

class BackgroundLocationGuide(host: MainGuideController) :
    TimerGuide(host) {
    private var permission: BackgroundLocationPermission? = null

    private val dismissListener: () -> Unit = object : () -> Unit {
        override fun invoke() {
            val options = GeneralOptions.backgroundLocationDisabledGuide
            options.toShow = checkNotNull(permission).backgroundOptIn
            permission = null

            if (finishRequested) return

            complete()
        }
    }

    override fun onLaunch() {
        val ui = ((host as MainGuideController).mainFragment.requireActivity() as MainActivity).permissionHelper

        val permission = BackgroundLocationPermission(ui, 2)
        val hasWidgets = Host.getMainController().findHomeController() != null
        val isWallpaperActive = Host.isActive
        permission.setRationaleText(

            if (hasWidgets) {
                Strings.get("YoWindow widgets are not able to display your current location.")
            } else if (isWallpaperActive) {
                Strings.get("YoWindow Wallpaper is not able to display your current location.")
            } else {
                throw IllegalStateException("no wallpaper or widgets found")
            }
        )

        permission.setRemindMeLater(true)
        permission.finishedEvent.subscribe(this.dismissListener)

        val now = TimeUtils.now()
        GeneralOptions.backgroundLocationDisabledGuide.timestamp = now
        this.permission = permission
        permission.requestBackgroundLocation()
    }

    override fun onStart() {
        super.onStart()
        if (finishRequested) {
            permission?.release()
            permission = null
        }
    }

    companion object {
        fun isBackgroundLocationGuideNeeded(activity: Activity): Boolean {
            if (Build.VERSION.SDK_INT < 29) return false
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // With the timestamp at 0, now minus it far exceeds the two-day window, so if the
                // permission is later revoked the guide can return without waiting.
                GeneralOptions.backgroundLocationDisabledGuide.timestamp = 0
                return false
            }

            val options = GeneralOptions.backgroundLocationDisabledGuide
            if (!options.toShow) return false
            val now = TimeUtils.now()
            val timestamp = options.timestamp
            // at most once in two days
            if(!TimeUtils.isUnset(timestamp) && now - timestamp < 172800000L) return false

            val hasWidgets = Host.getMainController().findHomeController() != null
            val isWallpaperActive = Host.isActive
            return Host.model.locationManager.isGeoLocationEnabled && (isWallpaperActive || hasWidgets)
        }
    }
}
