package yo.activity

import android.app.Dialog
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ListView
import app.activity.MenuItem2
import app.core.DebugFlags
import app.resources2.IconIds
import app.time.TimeUtils
import app.debug.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import weather.report.ReportWeatherDialogFragment
import yo.app.R
import yo.host.ui.options.WeatherSettingsActivity
import yo.host.ui.landscape.PritaVanFragment
import yo.lib.mp.model.server.WithLocalServer
import yo.radar.RadarActivity
import yo.weather.ui.mp.view.WeatherTypeView

@RunWith(RobolectricTestRunner::class)
class MainWindowMenuTest : WithLocalServer() {
    /** Idles the main looper in 50-ms steps, as long in real time, until [done] or 120 s pass. */
    private fun idleUntil(done: () -> Boolean) = idleUntil(120_000, 50, 50, done)

    @Test
    fun theOverflowMenuOpensAndItsItemsAndTheReportDialogOpenTheirScreens() {
        // The menu is built for the window's location, which the window gives once it is ready.
        val activity = startMainWindow { it.mainLocationInfo != null }.get()
        val main = { activity.currentFragment as MainFragment }
        val openMenu = {
            main().getOverflowMenuController().open()
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity.application).latestPopupWindow.contentView
        }
        val pick = { id: String ->
            val list = openMenu().findViewById<ListView>(R.id.overflow_menu_list)
            val i = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem2).id == id }
            list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
            shadowOf(Looper.getMainLooper()).idle()
        }

        val list = openMenu().findViewById<ListView>(R.id.overflow_menu_list)
        val ids = (0 until list.adapter.count).map { (list.adapter.getItem(it) as MenuItem2).id }
        assertTrue(ids.toString(), ids.containsAll(listOf("settings", "weather", "radar", "share", "wallpaper", "help")))

        // Help ("Problem?") shows its first page, with the report action.
        pick("help")
        val help = ShadowDialog.getLatestDialog()
        assertTrue(help.isShowing)
        assertTrue(help.findViewById<android.view.View>(R.id.action_section).isShown)
        // Closing it lets the screen turn again (help holds a phone in portrait while it shows).
        help.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)

        // The surprise tile shows the surprises.
        openMenu().findViewById<android.view.View>(R.id.surprise).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)

        // Set As Wallpaper asks the system's picker for the app's wallpaper service; so do the
        // settings closing with 7 (their wallpaper screen's Set As Wallpaper).
        val assertPicker = {
            val picker = shadowOf(activity).nextStartedActivity
            assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.action)
            val service = picker.getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT)!!
            assertEquals("yo.wallpaper.Wallpaper", activity.packageManager.getServiceInfo(service, 0).name)
        }
        pick("wallpaper")
        assertPicker()
        pick("settings")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, 7, null)
        assertPicker()

        // Radar opens the radar screen.
        pick("radar")
        assertEquals(RadarActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // The weather report dialog, opened by day at home (London, 12:00 GMT), takes a touch on a
        // weather type, and its Send posts the report to the server, which then gives it as the
        // home's current weather. Opened at night (0:00 GMT), clear shows its night icon. The clock
        // is live again once the dialog is open, since the server drops reports older than 3 h.
        setValidatedNetwork(activity)
        val midnight = TimeUtils.now() / 86_400_000 * 86_400_000
        val openReport = { time: Long ->
            TimeUtils.setNow(time)
            main().openReportWeatherDialog()
            shadowOf(Looper.getMainLooper()).idle()
            TimeUtils.setOffset(0)
            (main().childFragmentManager.findFragmentByTag("report_weather") as ReportWeatherDialogFragment).dialog!!
        }
        val type = { dialog: Dialog, label: String -> findView(dialog.window!!.decorView) { it is WeatherTypeView && it.text == label } as WeatherTypeView }
        var report = openReport(midnight + 12 * 3_600_000L)
        (type(report, "Rain").parent as View).performClick()
        assertTrue(report.findViewById<Button>(R.id.button).isEnabled)
        report.findViewById<Button>(R.id.button).performClick()
        val home = "2643743"
        idleUntil { server.currentDescription(home) == "Rain" }
        assertEquals("Rain", server.currentDescription(home))
        report = openReport(midnight)
        assertEquals(IconIds.clearAlternative, type(report, "Clear").iconResId)
        report.cancel()
        // The weather screen's Report Weather closes it and opens the report dialog.
        pick("weather")
        val request = shadowOf(activity).nextStartedActivity
        val weather = Robolectric.buildActivity(WeatherSettingsActivity::class.java, request).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        weather.findViewById<Button>(R.id.report_weather_button).performClick()
        shadowOf(activity).receiveResult(request, shadowOf(weather).resultCode, null)
        shadowOf(Looper.getMainLooper()).idle()
        report = (main().childFragmentManager.findFragmentByTag("report_weather") as ReportWeatherDialogFragment).dialog!!
        assertTrue(report.isShowing)
        report.cancel()

        // Landscape opens the organizer (a pick while the window's thread is busy does nothing, so it is picked again).
        val organizer = { main().childFragmentManager.fragments.firstOrNull { it is PritaVanFragment && it.view != null } }
        idleUntil { if (organizer() == null) pick("landscape"); organizer() != null }
        assertTrue(organizer() != null)
        // Back (or its toolbar's up arrow) closes it, and the window stays.
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(organizer()!!.isHidden && !activity.isFinishing)

        // Variant 2 gives the menu its Report Weather item at once.
        main().getOverflowMenuController().viewModel.setVariant(2)
        assertTrue(main().getOverflowMenuController().viewModel.items.any { it.id == "report_weather" })

        // In a debug run with consent given, Video capture starts the capture on the window's thread.
        DebugFlags.debugMode = true
        DebugFlags.consentGiven = true
        try {
            pick("video_capture")
            idleUntil(10_000) { main().mainWindow.videoCaptureController.isRunning }
            assertTrue(main().mainWindow.videoCaptureController.isRunning)
        } finally {
            DebugFlags.debugMode = false
            DebugFlags.consentGiven = false
            DebugFlags.storeShots = false
        }
    }
}
