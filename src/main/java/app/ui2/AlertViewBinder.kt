package app.ui2

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import app.stations.WeatherAlertItem
import app.telemetry.CrashReporting
import color.ColorUtil
import yo.lib.mp.model.ui.AndroidImages
import yo.app.R

object AlertViewBinder {
    fun bind(view: View, alertViewModel: WeatherAlertItem) {
        val alert = alertViewModel.alert
        view.findViewById<TextView>(R.id.titleView).text = alert.title
        val iconId  = alert.resolveIconId()
        // An unknown icon id is reported with the id attached, then the "alert_outline" icon is
        // used so binding still completes.
        val androidIconId = AndroidImages.map[iconId] ?: run {
            CrashReporting.setStringKey("iconId", iconId)
            CrashReporting.recordException(IllegalStateException("Android icon not found"))
            AndroidImages.get("alert_outline")
        }
        val iconView = view.findViewById<ImageView>(R.id.iconView)
        iconView.setImageResource(androidIconId)
        // The background carries the severity color, while the glyph itself is drawn white.
        DrawableCompat.setTint(iconView.background, ColorUtil.withCoverAlpha(alertViewModel.getSeverityColor()))
        iconView.setColorFilter(ColorUtil.withCoverAlpha(0xffffff))

        val liveView = view.findViewById<ImageView>(R.id.liveIndicator)
        liveView.visibility = if (alertViewModel.isLive()) View.VISIBLE else View.GONE
        liveView.setColorFilter(ColorUtil.withCoverAlpha(alertViewModel.getDefaultColor()))
        val timeView = view.findViewById<TextView>(R.id.timeView)
        // Always made visible, whatever timeText holds.
        timeView.visibility = View.VISIBLE
        timeView.text = alertViewModel.getTimeText()

    }
}
