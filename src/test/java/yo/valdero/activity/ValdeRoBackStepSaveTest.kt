/*
 * Checks that a save started from the rotate step still runs to its end after Back has closed the
 * sky editor. The editor is opened on a new-photo request, and Next shows the sky editor. Back
 * then detaches the sky editor and returns to the rotate step. The rotate step's menu item starts
 * a save, whose progress is read from the activity-scoped AuthorLandscapeViewModel until isSaving
 * turns false.
 */
package yo.valdero.activity

import android.content.Intent
import android.widget.Button
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.author.AuthorLandscapeViewModel
import mirivo.EditorFragment
import mirivo.RotateFragment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import yo.activity.idleUntil
import yo.activity.loadHost
import yo.app.R
import yo.host.ui.landscape.openPhotoEditor
import yo.host.ui.landscape.photo

@RunWith(RobolectricTestRunner::class)
class ValdeRoBackStepSaveTest {

    @Test
    fun aSaveFromTheRotateStepAfterBackFromTheSkyEditorDoesNotReachTheClosedSkyEditor() {
        loadHost()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // A bare activity, passed to photo() to make the request's data URI.
        val starter = org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val request = Intent(context, ValdeRoActivity::class.java).setAction(ValdeRoActivity.ACTION_OPEN_NEW_PHOTO).setData(photo(starter))
        val editor = openPhotoEditor(request)
        val waitFor = { done: () -> Boolean -> idleUntil(120_000, 50, 50, done) }
        // Next opens the sky editor; back closes it and shows the rotate step again.
        editor.findViewById<Button>(R.id.button).performClick()
        waitFor { (editor.getCurrentFragment() as? EditorFragment)?.view != null && editor.getPhotoData()?.photo != null }
        val skyEditor = editor.getCurrentFragment() as EditorFragment
        editor.onBackPressed()
        waitFor { (editor.getCurrentFragment() as? RotateFragment)?.view != null }
        // Either state shows the sky editor is no longer attached to the activity.
        assertTrue(skyEditor.isDetached || skyEditor.activity == null)

        // The rotate step's done item saves the landscape; its result must not reach the closed sky editor.
        val model = ViewModelProvider(editor).get(AuthorLandscapeViewModel::class.java)
        (editor.getCurrentFragment() as RotateFragment).onOptionsItemSelected(RoboMenuItem(R.id.view01))
        // If the save never completed, isSaving would stay true and the assertion below would fail
        // once the wait runs out.
        waitFor { !model.isSaving }
        assertFalse(model.isSaving)
    }
}
