/*
 * Publishes a dynamic launcher shortcut that opens RadarActivity for the home location.
 * showHomeRadarNotification resolves the home location, and only when radar is available there
 * does it build the shortcut from that location's radar label and icon.
 */
package app.startup

import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import app.core.ActivityProvider
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.radar.YoRadar
import yo.lib.mp.model.ui.AndroidImages
import yo.radar.RadarActivity
import yo.radar.fragment.RadarFragment

class AppCacheController {
    private fun showRadarNotification(locationInfo: LocationInfo) {
        val context = ActivityProvider.instance.requireContext()
        val label = YoRadar.findRadarLabel(locationInfo)
        val iconResId = YoRadar.findRadarIconId(locationInfo)
        val icon = AndroidImages.get(iconResId)
        val radarIntent = Intent(context, RadarActivity::class.java)
        radarIntent.setAction(Intent.ACTION_VIEW)
        radarIntent.putExtras(RadarFragment.createBaseArguments())
        // CLEAR_TOP is OR-ed into the existing flags, so launching from the shortcut clears any
        // activities above a RadarActivity already in the task instead of stacking another on top.
        radarIntent.setFlags(radarIntent.getFlags() or Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The fixed id "radar" means each push updates the same shortcut rather than adding a new
        // one.
        val shortcutInfo = ShortcutInfoCompat.Builder(context, "radar")
            .setShortLabel(label)
            .setIcon(IconCompat.createWithResource(context, icon))
            .setIntent(radarIntent)
            .build()
        // An IllegalStateException from the push is swallowed, so no shortcut appears and the
        // caller carries on uninterrupted.
        try {
            ShortcutManagerCompat.pushDynamicShortcut(context, shortcutInfo);
        }
        catch (e: IllegalStateException) { /* ignore */ }
    }

    fun showHomeRadarNotification() {
        val homeInfo = LocationInfoCollection.get(YoModel.locationManager.resolveHomeId())
        if (YoRadar.isRadarAvailable(homeInfo)) {
            showRadarNotification(homeInfo)
        }
    }
}
