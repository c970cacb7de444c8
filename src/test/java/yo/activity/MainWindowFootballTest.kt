package yo.activity

import android.content.pm.ActivityInfo
import android.os.Looper
import android.widget.ListView
import app.debug.MainFragment
import app.startup.Host
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import landscape.settings.FootballGame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.thread.AbstractAndroidThreadController
import yo.app.R
import yo.lib.mp.model.server.WithLocalServer

/** The soccer ball's game, chosen among the main window's surprises; it holds the screen to portrait while it runs. */
@RunWith(RobolectricTestRunner::class)
class MainWindowFootballTest : WithLocalServer() {
    @Test
    fun theFootballSurpriseStartsTheGameWhoseExitButtonEndsIt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val main = { activity.currentFragment as MainFragment }
        idleUntil(120000) { Host.isHostLoaded() && runCatching { main().mainWindow.isPreloaded && main().mainLocationInfo != null }.getOrDefault(false) }
        val win = main().mainWindow
        val glThread = (win.glThreadController as AbstractAndroidThreadController).getThread()

        // The overflow menu's surprise tile lists the surprises; Football starts the game.
        main().getOverflowMenuController().open()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(activity.application).latestPopupWindow.contentView.findViewById<android.view.View>(R.id.surprise).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = ShadowAlertDialog.getLatestAlertDialog().findViewById<ListView>(R.id.list)
        val i = (0 until list.adapter.count).first { (list.adapter.getItem(it) as app.activity.MenuItem2).id == "football" }
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())

        // The game shows over the landscape, laid out to the screen, and the GL thread runs on.
        val shown = {
            val done = CountDownLatch(1)
            var result = false
            win.glThreadController.post {
                try { result = (win.gameController.game as? FootballGame)?.let { it.isOnStage && it.width > 0 } == true } finally { done.countDown() }
            }
            done.await(30, TimeUnit.SECONDS) && result
        }
        idleUntil(60000) { shown() }
        assertTrue(win.gameController.game is FootballGame && shown())
        idleUntil(1000) { false }
        assertTrue(glThread.isAlive)
        // While the game runs the screen keeps to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)

        // Frames on, the ball keeps within the stage and the game's button reads Exit; a tap on it ends the game.
        val (sizes, word, at) = onGlThread(win) {
            val game = win.gameController.game as FootballGame
            val button = all(game).filterIsInstance<app.ui4.UiButton>().single { it.isOnStage && it.isVisible }
            val stage = win.glView.stage
            Triple(all(game).filterIsInstance<TextureBitmap>().filter { it.width > stage.width || it.height > stage.height }.map { it.width }, button.getLabel()?.text, centre(button))
        }!!
        assertTrue("images larger than the stage: $sizes", sizes.isEmpty())
        assertEquals("Exit", word)
        tap(win, at[0], at[1])
        val hudOn = { onGlThread(win) { win.gameController.game == null && win.glView.screen.hud.isEnabled } == true }
        idleUntil(20000) { hudOn() }
        assertTrue(hudOn())
        // Once the game has ended the screen follows the user's rotation again.
        idleUntil(1000) { false }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.requestedOrientation)
    }
}
