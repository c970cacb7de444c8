package yo.tv

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.SearchOrbView
import app.settings2.DaydreamGuidanceFragment
import app.settings2.WeatherProviderFragment
import app.startup.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.thread.AbstractAndroidThreadController
import v4.Trace
import yo.activity.onGlThread
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.WithLocalServer
import yo.lib.mp.model.weather.WeatherManager
import yo.tv.landscapes.TvPritaVanActivity
import yo.tv.settings.TvSettingsActivity
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvActivityTest : WithLocalServer() {
    /** Runs the main looper in frame steps until [done] or [seconds] pass. */
    private fun idleUntil(seconds: Int, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(5)
        }
    }

    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun theTvScreenStartsItsSceneAndOpensSearchSettingsAndTheLandscapePicker() {
        // A TV's launcher opens the TV screen: the app's leanback launch intent resolves to it.
        val launch = RuntimeEnvironment.getApplication().let { it.packageManager.getLeanbackLaunchIntentForPackage(it.packageName) }
        assertEquals(TvActivity::class.java.name, launch?.component?.className)
        val screen = Robolectric.buildActivity(TvActivity::class.java, launch).setup()
        val activity = screen.get()
        // The host's start loads on worker threads as well as the main looper.
        idleUntil(30) { Host.isHostLoaded() }

        assertTrue(Trace.isTv)
        assertTrue(Host.isHostLoaded())
        val navigation = activity.supportFragmentManager.findFragmentById(R.id.tv_root_fragment) as NavigationHost
        assertNotNull(activity.findViewById(R.id.navigation_root))
        assertFalse(activity.isFinishing)

        // Once the scene's preload is done, the GL view takes focus on the main thread.
        val tv = navigation.childFragmentManager.findFragmentById(R.id.tv_content_dock) as TvFragment
        val focusable = { runCatching { tv.window2.glSurfaceStage.glSurfaceView.isFocusable }.getOrDefault(false) }
        idleUntil(120) { focusable() }
        assertTrue(focusable())
        val glThread = (tv.window2.glThreadController as AbstractAndroidThreadController).getThread()
        assertTrue(glThread.isAlive)

        // The search orb opens the location search, which lists the server's places for a query;
        // the place picked there, its info loaded from the server, becomes the selected location.
        navigation.openNavigation()
        activity.findViewById<SearchOrbView>(R.id.search_orb_view).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        val search = Robolectric.buildActivity(TvSearchActivity::class.java, request.intent).setup().get()
        search.findViewById<EditText>(R.id.lb_search_text_editor).setText("Pra")
        val prague = { find(search.window.decorView, "Prague, Czechia") }
        idleUntil(20) { prague() != null }
        prague()!!.performClick()
        idleUntil(20) { search.isFinishing }
        val picked = shadowOf(search).resultIntent
        assertEquals("gn:3067696", picked.getStringExtra("extraLocationId"))
        shadowOf(activity).receiveResult(request.intent, shadowOf(search).resultCode, picked)
        assertEquals("gn:3067696", YoModel.locationManager.selectedId)
        // Picked again, its info now at hand, the place still comes back with its name.
        navigation.openNavigation()
        activity.findViewById<SearchOrbView>(R.id.search_orb_view).performClick()
        val again = Robolectric.buildActivity(TvSearchActivity::class.java, shadowOf(activity).nextStartedActivityForResult.intent).setup().get()
        again.findViewById<EditText>(R.id.lb_search_text_editor).setText("Pra")
        idleUntil(20) { find(again.window.decorView, "Prague, Czechia") != null }
        find(again.window.decorView, "Prague, Czechia")!!.performClick()
        assertEquals("Prague", shadowOf(again).resultIntent.getStringExtra("extraName"))
        // At Prague's noon the sky places and sizes its sun by the sun's elevation.
        val noon = java.util.concurrent.atomic.AtomicBoolean()
        idleUntil(20) {
            noon.get().also {
                tv.window2.glThreadController.post {
                    val c = tv.window2.momentContext
                    if (c.location.id == "gn:3067696" && !noon.get()) c.momentModel.moment.let { it.setLocalTimeMs(it.dayStart + 12 * 3600000L); noon.set(true) }
                }
            }
        }
        assertTrue(noon.get())
        idleUntil(3) { false }

        // Once Back has closed the navigation, the remote's arrow keys move the focus among the window's controls.
        val press = { key: Int -> listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { activity.dispatchKeyEvent(KeyEvent(it, key)) } }
        navigation.openNavigation()
        press(KeyEvent.KEYCODE_BACK)
        assertFalse(navigation.isNavigationOpen)
        val focused = { onGlThread(tv.window2) { tv.window2.glSurfaceStage.stage.uiManager.requireControlTracker().focused } }
        val before = focused()
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        idleUntil(5) { focused() !== before }
        assertNotSame(before, focused())

        activity.findViewById<SearchOrbView>(R.id.settings_button).performClick()
        val settings = Robolectric.buildActivity(TvSettingsActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertFalse(settings.isFinishing)
        // The daydream guidance, the step shown when the system's screen saver settings fail to open, shows its help.
        GuidedStepSupportFragment.add(settings.supportFragmentManager, DaydreamGuidanceFragment())
        idleUntil(1) { false }
        assertTrue(settings.findViewById<TextView>(R.id.help).text.isNotEmpty())
        // The current weather page, whose stored provider is none of its rows, closes without a crash.
        val provider = WeatherManager.getProviderId("current")
        WeatherManager.setProviderId("current", "unlisted")
        GuidedStepSupportFragment.add(settings.supportFragmentManager, WeatherProviderFragment())
        idleUntil(1) { false }
        settings.supportFragmentManager.popBackStackImmediate()
        assertEquals("unlisted", WeatherManager.getProviderId("current"))
        WeatherManager.setProviderId("current", provider ?: "default")

        // The window's landscape button opens the landscape picker, which lists the landscapes; the one picked shows in the window.
        // (asked again: the window ignores the ask while its GL thread is busy, WizardHost.showTvOrMainLoad)
        var next: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        idleUntil(60) {
            tv.window2.openPritaVan()
            next = generateSequence { shadowOf(activity).nextStartedActivityForResult }.firstOrNull { it.intent.component?.className == TvPritaVanActivity::class.java.name }
            next != null
        }
        val pick = next!!
        val picker = Robolectric.buildActivity(TvPritaVanActivity::class.java, pick.intent).setup().get()
        assertFalse(picker.isFinishing)
        idleUntil(30) { find(picker.window.decorView, "Experiment") != null }
        (find(picker.window.decorView, "Experiment")!!.parent as View).performClick()
        idleUntil(10) { picker.isFinishing }
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        val shown = { onGlThread(tv.window2) { runCatching { tv.window2.glView.landscapeContainer.landscape.requireInfo().id }.getOrNull() } }
        idleUntil(30) { shown() == "com.yowindow.village2" }
        assertEquals("com.yowindow.village2", shown())
        assertTrue(glThread.isAlive)

        // LEFT until the focus stays: the last one passed the window's left edge, which reloads the weather;
        // the reload completes and the window goes on through the screen's stop and start.
        val weather = tv.window2.glView.clientItemState.location.weather
        val reloads = java.util.concurrent.atomic.AtomicInteger()
        weather.onNewTask.listen { reloads.incrementAndGet() }
        do {
            val last = focused()
            press(KeyEvent.KEYCODE_DPAD_LEFT)
            idleUntil(2) { focused() !== last }
        } while (focused() !== last)
        idleUntil(20) { reloads.get() > 0 && weather.weatherTask == null }
        assertTrue(reloads.get() > 0 && weather.weatherTask == null)
        screen.pause().stop().start().resume()
        idleUntil(3) { false }
        assertTrue(tv.window2.preloadTask == null && glThread.isAlive && !activity.isFinishing)

        // In the navigation, Remove on the list's last place moves the focus to the place above it, which is then the selected location.
        navigation.openNavigation()
        idleUntil(1) { false }
        val list = activity.findViewById<androidx.leanback.widget.VerticalGridView>(R.id.location_list)
        val last = list.adapter!!.itemCount - 1
        assertTrue(last >= 2)
        val above = (list.adapter as LocationAdapter).getItem(last - 1).locationId
        list.scrollToPosition(last)
        idleUntil(1) { false }
        list.layoutManager!!.findViewByPosition(last)!!.requestFocus()
        activity.findViewById<LocationMenuView>(R.id.navigation_location_menu).removeButton.performClick()
        assertEquals(above, YoModel.locationManager.selectedId)
    }
}
