/*
 * Runs ActionModeStateUiController in a real AppCompatActivity. A started ActionModeState with two
 * actions must open a support action mode whose menu shows just those two items, and the first
 * item must carry its action's value. A stopped state must then finish the mode. The activity
 * records the mode it was given and whether that mode finished.
 */
package menu

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import app.pritavan.ActionModeState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.app.R

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class ActionModeStateUiControllerTest {

    /**
     * Catches the support action mode callbacks so the test can read the mode's menu and see it
     * finish.
     */
    class ModeActivity : AppCompatActivity() {
        var mode: ActionMode? = null
        var finished = false

        override fun onCreate(savedInstanceState: Bundle?) {
            // Set before super.onCreate so the theme is in place when the activity is created.
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
        }

        override fun onSupportActionModeStarted(mode: ActionMode) {
            this.mode = mode
        }

        override fun onSupportActionModeFinished(mode: ActionMode) {
            finished = true
        }
    }

    /**
     * A started state opens one action mode whose menu shows only the offered actions (delete
     * and share here), and a stopped state closes it.
     */
    @Test
    fun startedStateShowsOfferedActionsAndStoppedStateClosesMode() {
        val activity = Robolectric.buildActivity(ModeActivity::class.java).setup().get()
        val controller = ActionModeStateUiController(activity)
        val state = ActionModeState(true)
        // 4096 and 16 are the two offered actions, which the test's comment calls delete and
        // share; no other action is added.
        state.addAction(4096)
        state.addAction(16)

        controller.onActionModeStateChanged(state)

        val menu = activity.mode!!.menu
        assertTrue(menu.findItem(R.id.view_id27).isVisible)
        assertTrue(menu.findItem(R.id.view_id33).isVisible)
        // Items for actions that were not offered stay hidden.
        assertFalse(menu.findItem(R.id.view_id29).isVisible)
        assertFalse(menu.findItem(R.id.view_id31).isVisible)
        // MenuItemFlags reads 4096 back from this item, so the item keeps the value of the action
        // it shows.
        assertEquals(4096, MenuItemFlags.getModifierFlags(menu.findItem(R.id.view_id27)))

        // A new state with started set to false, rather than the first state changed, ends the
        // mode.
        controller.onActionModeStateChanged(ActionModeState(false))

        assertTrue(activity.finished)
    }
}
