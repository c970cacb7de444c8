/*
 * Checks that startActionMode on a landscape item marks the controller's state as started, and
 * that exitActionModeOnBack marks it as stopped again.
 */
package pritavan

import app.pritavan.LandscapeItem
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.setUpMainThread

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class ActionModeControllerTest {

    /** A long click starts action mode on the user's landscape; back then leaves it. */
    @Test
    fun backLeavesStartedActionMode() {
        setUpMainThread()
        val controller = ActionModeController()
        // The id is a file URL, which the test's comment treats as the user's own landscape.
        val item = LandscapeItem("author", "file:///landscapes/mine")

        controller.startActionMode(0, item)
        assertTrue(controller.actionModeState.value.started)

        // The state is read from actionModeState.value, so the change must be visible right after
        // the call.
        controller.exitActionModeOnBack()
        assertFalse(controller.actionModeState.value.started)
    }
}
