package yo.host.ui.landscape

import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.debug.MainFragment
import app.landscape.widgets.PartGroup
import app.pritavan.LandscapeItem
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.thread.AbstractAndroidThreadController
import yo.activity.idleUntil
import yo.activity.onGlThread
import yo.activity.startMainWindow
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.WithLocalServer

@RunWith(RobolectricTestRunner::class)
class PritaVanNativeLandscapeTest : WithLocalServer() {
    /** Idles the main looper in 50-ms steps, as long in real time, until [done] or 120 s pass. */
    private fun idleUntil(done: () -> Boolean) = idleUntil(120_000, 50, 50, done)

    @Test
    fun nativeLandscapesPickedInTheOrganizerAreLaidOutAndLeaveTheMainWindowRunning() {
        val activity = startMainWindow { it.mainWindow.isPreloaded }.get()
        val main = { activity.currentFragment as MainFragment }
        val win = main().mainWindow
        val glThread = (win.glThreadController as AbstractAndroidThreadController).getThread()
        // Landscapes whose parts read the nodes of their season sprite tree, and the ocean.
        for (id in listOf("com.yowindow.valley", "com.yowindow.town", "com.yowindow.village2", "com.yowindow.station", "com.yowindow.airport", "com.yowindow.ocean")) {
            var organizer: PritaVanFragment? = null
            idleUntil {
                organizer = main().childFragmentManager.fragments.filterIsInstance<PritaVanFragment>().firstOrNull { it.isVisible }
                if (organizer == null) win.openPritaVan()
                organizer?.view != null
            }

            // The landscape card's Open hands the organizer its item and the landscape's id (code 10).
            organizer!!.onActivityResult(16, 10, Intent().setData(Uri.parse(id)).putExtra("item", LandscapeItem("native", id).toJsonString()))
            val opened = { runCatching { win.glView.landscapeContainer.landscape.requireInfo().id == id }.getOrDefault(false) }
            idleUntil { opened() || !glThread.isAlive }
            assertEquals(id, YoModel.landscapeManager.getSelectedLandscapeId())
            assertTrue(id, opened())
            // The landscape is activated at the view's next layout and the window goes on (its
            // season group, whose tree failed to load, stays unattached with the parts that read it).
            val active = { onGlThread(win) { win.glView.landscapeContainer.landscape.isActive() } }
            idleUntil { active() != false }
            assertEquals(id, true, active())
            // The airport's season group holds its twelve parts, none of them its own child.
            if (id == "com.yowindow.airport") assertEquals(List(12) { true }, onGlThread(win) {
                val group = win.glView.landscapeContainer.landscape.scene.rootPart.children.single { it is PartGroup }
                group.children.map { it.parent === group && it !in it.children }
            })
            idleUntil { main().childFragmentManager.fragments.none { it is PritaVanFragment && it.isVisible } }
            for (i in 0 until 40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
            assertTrue(id, glThread.isAlive)
        }
        // The ocean's water textures come from the appdata host, which nothing answers here: the
        // landscape keeps its load error for the landscape panel (shown with Retry).
        val error = { onGlThread(win) { win.glView.landscapeContainer.landscape.contentWatcher.error != null } }
        idleUntil { error() != false }
        assertEquals(true, error())
        assertFalse(activity.isFinishing)
    }
}
