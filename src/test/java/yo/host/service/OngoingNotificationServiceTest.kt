package yo.host.service

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import ongoing.notification.NotificationController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import app.options.NotificationOptions
import app.startup.Host
import yo.activity.idleUntil
import yo.app.R
import yo.lib.mp.model.server.WithLocalServer
import app.units.UnitSystems
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class OngoingNotificationServiceTest : WithLocalServer() {
    @Test
    fun theServiceRunsInTheForegroundWithTheOngoingNotification() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val before = server.currentTemperature("2640729")
        // From API 34 the service's location type needs background and fine location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val service = Robolectric.buildService(OngoingNotificationService::class.java).create().startCommand(0, 1).get()
        assertTrue(OngoingNotificationService.running)
        assertEquals(NotificationController.notificationId, shadowOf(service).lastForegroundNotificationId)

        // Once the host has loaded, the placeholder gives way to the real notification.
        idleUntil { Host.isHostLoaded() && Host.notificationController!!.isRunning }
        assertTrue(Host.notificationController!!.isRunning)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertTrue(notifications.getNotification(NotificationController.notificationId) != null)

        // It shows the home's temperature as the server gives it.
        val temperature = {
            notifications.getNotification(NotificationController.notificationId).contentView.apply(app, null)
                .findViewById<TextView>(R.id.temperature).text.toString()
        }
        idleUntil { temperature().any { it.isDigit() } }
        // In the app's units, within a degree and a half of the server's before or after the download: the
        // server's observation may have moved on to the next half hour, or past midnight to another day's.
        val degrees = { s: String -> s.replace('\u2212', '-').filter { it.isDigit() || it == '-' }.toDouble() }
        val expected = listOf(before, server.currentTemperature("2640729")).map { degrees(UnitSystems.formatValue("temperature", it, false)) }
        assertTrue("${temperature()} for $expected", expected.any { Math.abs(it - degrees(temperature())) <= 1.5 })
        // The wind's speed with its unit's abbreviation (the default units are the US ones).
        val top = notifications.getNotification(NotificationController.notificationId).contentView.apply(app, null)
            .findViewById<TextView>(R.id.top).text.toString()
        assertTrue(top, Regex("^\\d+ mph ").containsMatchIn(top))

        // With the forecast on, the expanded notification's later days show their temperatures.
        NotificationOptions.setEnableForecast(true)
        YoModel.options.apply()
        val days = {
            val row = notifications.getNotification(NotificationController.notificationId).bigContentView?.apply(app, null)
                ?.findViewById<ViewGroup?>(R.id.forecast_row1)
            if (row == null) emptyList() else (0 until row.childCount).map { row.getChildAt(it).findViewById<TextView>(R.id.day_temperature).text.toString() }
        }
        idleUntil { days().size > 1 && days().all { it.any(Char::isDigit) } }
        val shown = days()
        assertTrue(shown.toString(), shown.size > 1 && shown.all { it.any(Char::isDigit) })
    }
}
