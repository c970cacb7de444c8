package yo.tv

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.startup.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.thread.AbstractAndroidThreadController
import v4.Trace
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.WithLocalServer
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
        val activity = Robolectric.buildActivity(TvActivity::class.java).setup().get()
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
        navigation.openSearch()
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
        idleUntil(3) { false }

        navigation.openSettings()
        val settings = shadowOf(activity).nextStartedActivity
        assertFalse(Robolectric.buildActivity(TvSettingsActivity::class.java, settings).setup().get().isFinishing)

        // The window's landscape button opens the landscape picker.
        tv.window2.openPritaVan()
        val picker = shadowOf(activity).nextStartedActivity
        assertFalse(Robolectric.buildActivity(TvPritaVanActivity::class.java, picker).setup().get().isFinishing)
        assertTrue(glThread.isAlive)
    }
}
