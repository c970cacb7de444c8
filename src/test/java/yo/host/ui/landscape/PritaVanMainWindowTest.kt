/*
 * Starts the main window and opens its organizer, then checks that the organizer reports the
 * selected landscape, that Properties sends that landscape's card, and that a photo saved by the
 * photo editor becomes the main window's landscape. The GL thread captured at the start must still
 * be alive after the organizer opens and after the switch. Started activities are answered with
 * receiveResult, so the cancelled card and the editor's result both go through the activity's
 * result handling.
 */
package yo.host.ui.landscape

import android.app.Activity
import android.os.Looper
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.debug.MainFragment
import app.pritavan.LandscapeItem
import app.pritavan.PritaVanViewModel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.thread.AbstractAndroidThreadController
import yo.activity.idleUntil
import yo.activity.startMainWindow
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.WithLocalServer

@RunWith(RobolectricTestRunner::class)
class PritaVanMainWindowTest : WithLocalServer() {
    /** Idles the main looper in 50-ms steps, as long in real time, until [done] or 120 s pass. */
    private fun idleUntil(done: () -> Boolean) = idleUntil(120_000, 50, 50, done)

    @Test
    fun theOrganizerOpensWithTheCurrentLandscapeAndAPhotoLandscapeSavedThereOpensInTheMainWindow() {
        val activity = startMainWindow { it.mainWindow.isPreloaded }.get()
        val main = { activity.currentFragment as MainFragment }
        val win = main().mainWindow
        // The thread object is kept so its liveness can be checked after the landscape changes.
        val glThread = (win.glThreadController as AbstractAndroidThreadController).getThread()
        // The organizer's current landscape must match this selection.
        val current = YoModel.landscapeManager.getSelectedLandscapeId()

        val organizer = openOrganizer(main)
        assertTrue(glThread.isAlive)
        val model = ViewModelProvider(organizer, LandscapeViewModelFactory.create()).get(PritaVanViewModel::class.java)
        // The model's state fills asynchronously, so wait until it names a landscape.
        idleUntil { model.currentLandscapeState.value.landscape != null }
        assertEquals(current, model.currentLandscapeState.value.landscape?.id)

        // The toolbar's Properties (in its overflow) opens the current landscape's card.
        val menu = organizer!!.requireView().findViewById<Toolbar>(R.id.toolbar).menu
        // Read anew on each call, since items can change visibility while the organizer loads.
        val properties = { (0 until menu.size()).map { menu.getItem(it) }.firstOrNull { it.isVisible && it.title.toString() == "Properties" } }
        idleUntil { properties() != null }
        // performIdentifierAction returns true only when the item's action was handled.
        assertTrue(menu.performIdentifierAction(properties()!!.itemId, 0))
        val card = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(LandscapeCardActivity::class.java.name, card.component?.className)
        // The card receives the item as JSON in its "item" extra.
        assertEquals(current, LandscapeItem.fromJsonString(card.getStringExtra("item")!!).landscapeId)
        // Cancelled, so the selection stays as it was.
        shadowOf(activity).receiveResult(card, Activity.RESULT_CANCELED, null)

        // A photo browsed there is saved by the photo editor as a new landscape, which the
        // organizer picks for the main window.
        val (request, editor) = saveBrowsedPhoto(activity, organizer)
        // The new landscape's id, read from the editor's result before it is handed to the
        // activity.
        val landscapeId = shadowOf(editor).resultIntent.getStringExtra("landscapeId")!!
        shadowOf(activity).receiveResult(request, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)

        // The main window opens it; its GL thread goes on.
        val opened = { runCatching { win.glView.landscapeContainer.landscape.requireInfo().id == landscapeId }.getOrDefault(false) }
        // Also stops if the GL thread dies, so a crash fails the asserts below instead of waiting
        // the full 120 s.
        idleUntil { opened() || !glThread.isAlive }
        // About 2 s of looper time and 2 s of real time, so work posted after the open runs before
        // the thread is checked.
        for (i in 0 until 40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
        assertEquals(landscapeId, YoModel.landscapeManager.getSelectedLandscapeId())
        assertTrue(opened())
        assertTrue(glThread.isAlive)
    }
}
