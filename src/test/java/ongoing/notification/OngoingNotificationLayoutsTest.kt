package ongoing.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import widget.RemoteViewUtils
import yo.app.R

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class OngoingNotificationLayoutsTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    private fun drawableId(name: String) = context.resources.getIdentifier(name, "drawable", context.packageName)

    /** The weather view filled as OngoingNotification.fillWeatherViews fills it, permission row and settings button shown. */
    private fun weatherViews(pi: PendingIntent): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.notification_layout)
        views.setViewVisibility(R.id.weather_icon_background, View.VISIBLE)
        views.setViewVisibility(R.id.precipitation_chance, View.VISIBLE)
        views.setTextViewText(R.id.precipitation_chance, "35%")
        views.setImageViewResource(R.id.wind_arrow, drawableId("narrow_4"))
        views.setViewVisibility(R.id.wind_arrow, View.VISIBLE)
        views.setTextViewText(R.id.top, "5 m/s (E)  Oxford")
        views.setTextViewText(R.id.bottom, "Feels like +3")
        views.setTextColor(R.id.bottom, 0x8a000000.toInt())
        views.setTextViewText(R.id.temperature, "+5")
        views.setViewVisibility(R.id.configure, View.VISIBLE)
        RemoteViewUtils.setColorFilterOpaque(views, R.id.configure_iv, ContextCompat.getColor(context, R.color.weather_notification_lock_color))
        views.setOnClickPendingIntent(R.id.configure, pi)
        RemoteViewUtils.setBackgroundColor(views, R.id.notification_layout, 0xffffffff.toInt())
        views.setViewVisibility(R.id.no_geo_location_access, View.VISIBLE)
        views.setViewLayoutMargin(R.id.current_weather, 1, context.resources.getDimensionPixelSize(R.dimen.geo_location_margin).toFloat(), 0)
        views.setTextViewText(R.id.enable_button, "Change")
        views.setOnClickPendingIntent(R.id.enable_button, pi)
        views.setViewVisibility(R.id.refresh_image, View.VISIBLE)
        RemoteViewUtils.setColorFilterOpaque(views, R.id.refresh_image, 0xFF117EB1.toInt())
        views.setOnClickPendingIntent(R.id.no_geo_location_access, pi)
        views.setTextViewText(R.id.geo_location_error_txt, "Location permission required")
        views.setTextViewText(R.id.geo_location_setup_text, "Tap to setup")
        views.setOnClickPendingIntent(R.id.current_weather, pi)
        return views
    }

    @Test
    fun standardAndBigViewsHoldTheWeatherView() {
        val pi = PendingIntent.getActivity(context, 32, Intent("yo.test"), PendingIntent.FLAG_IMMUTABLE)
        val standard = RemoteViews(context.packageName, R.layout.standard_notification_layout)
        standard.removeAllViews(R.id.notification_container)
        standard.addView(R.id.notification_container, weatherViews(pi))
        val root = standard.apply(context, FrameLayout(context))
        assertEquals("+5", root.findViewById<TextView>(R.id.temperature).text.toString())
        assertEquals("Tap to setup", root.findViewById<TextView>(R.id.geo_location_setup_text).text.toString())
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.no_geo_location_access).visibility)
        assertEquals(R.drawable.narrow_4, shadowOf(root.findViewById<ImageView>(R.id.wind_arrow).drawable).createdFromResId)

        val big = RemoteViews(context.packageName, R.layout.forecast_notification_layout)
        big.setViewLayoutMarginDimen(R.id.forecast_row1, 1, R.dimen.forecast_row_margin)
        big.removeAllViews(R.id.current_weather_section)
        big.addView(R.id.current_weather_section, weatherViews(pi))
        val bigRoot = big.apply(context, FrameLayout(context))
        assertEquals("5 m/s (E)  Oxford", bigRoot.findViewById<TextView>(R.id.top).text.toString())
        assertNotNull(bigRoot.findViewById<ImageView>(R.id.configure_iv).drawable)
    }

    @Test
    fun statusBarIconsResolveByName() {
        // OngoingNotification.getIconName: "t" and the rounded temperature, "t_" below zero, clamped to -60..130.
        for (name in listOf("t0", "t25", "t130", "t_1", "t_60", "ic_yowindow_transparent")) {
            val id = drawableId(name)
            assertNotEquals(name, 0, id)
            assertNotNull(name, context.getDrawable(id))
        }
        assertEquals(R.drawable.t25, drawableId("t25"))
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel("prima", context.getString(R.string.temperature_in_status_bar), NotificationManager.IMPORTANCE_DEFAULT))
        val notification = NotificationCompat.Builder(context, "prima")
            .setContent(RemoteViews(context.packageName, R.layout.standard_notification_layout))
            .setSmallIcon(drawableId("t_12"))
            .build()
        manager.notify(30, notification)
        assertEquals(1, shadowOf(manager).allNotifications.size)
    }
}
