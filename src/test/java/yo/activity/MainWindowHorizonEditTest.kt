package yo.activity

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import app.debug.MainFragment
import app.main.YoWindow
import app.pritavan.PritaVanViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.thread.AbstractAndroidThreadController
import yo.host.ui.landscape.LandscapeViewModelFactory
import yo.host.ui.landscape.PritaVanFragment
import yo.lib.mp.model.server.WithLocalServer

/** The horizon editor (the main window's landscape edit), opened from the organizer. */
@RunWith(RobolectricTestRunner::class)
class MainWindowHorizonEditTest : WithLocalServer() {
    @Test
    fun theHorizonEditorsFinishLeavesEditMode() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = { controller.get().currentFragment as MainFragment }
        idleUntil(120000) { runCatching { main().mainWindow.isPreloaded }.getOrDefault(false) }
        val win = main().mainWindow
        val glThread = (win.glThreadController as AbstractAndroidThreadController).getThread()
        // Twice: the editor opens again after a Finish, and its Finish still leaves edit mode; the
        // third time Back closes it and the app stays. (The editor's end opens the organizer again.)
        for (round in 1..3) {
            var organizer: PritaVanFragment? = null
            var openedAt = 0L
            idleUntil(60000) {
                organizer = main().childFragmentManager.fragments.filterIsInstance<PritaVanFragment>().firstOrNull { !it.isHidden && it.view != null }
                // Asked again every 5 s at most: a busy window ignores the ask, and a new ask
                // must not restart an organizer that is still being shown.
                if (organizer == null && round == 1 && System.currentTimeMillis() - openedAt > 5000) {
                    openedAt = System.currentTimeMillis()
                    win.openPritaVan()
                }
                organizer != null
            }
            // The organizer's Horizon Level action closes it and opens the editor in the main window.
            ViewModelProvider(organizer!!, LandscapeViewModelFactory.create()).get(PritaVanViewModel::class.java)
                .onCurrentLandscapeActionClick(1048576)
            val finish = {
                onGlThread(win) {
                    all(win.glView.stage).filterIsInstance<app.ui4.UiButton>()
                        .firstOrNull { it.name == "action-button" && it.isOnStage && it.isVisible && it.width > 0 }
                        ?.let { it.localToGlobal(gl.particles.Vector2(it.width / 2, it.height / 2)).values().toList() }
                }
            }
            idleUntil(30000) { win.mode == YoWindow.UiMode.EDIT_LANDSCAPE && finish() != null }
            assertEquals(YoWindow.UiMode.EDIT_LANDSCAPE, win.mode)
            assertTrue(win.editLandscapeController.page is yo.lib.mp.window.edit.HorizonPage)

            // A tap on its Finish button (or Back, once the organizer has hidden) ends the edit: the window is back in its regular mode.
            val (x, y) = finish()!!
            val surface = generateSequence(listOf<View>(controller.get().window.decorView)) { views ->
                views.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map { g.getChildAt(it) } } ?: emptyList() }.ifEmpty { null }
            }.flatten().first { it is yo.lib.gl.AppGlSurface }
            shadowOf(Looper.getMainLooper()).idle()
            if (round == 3) controller.get().onBackPressed()
            else for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
            }
            idleUntil(20000) { win.mode == YoWindow.UiMode.REGULAR }
            assertEquals(YoWindow.UiMode.REGULAR, win.mode)
        }
        assertTrue(!win.editLandscapeController.isOpen && glThread.isAlive && !controller.get().isFinishing)
    }
}
