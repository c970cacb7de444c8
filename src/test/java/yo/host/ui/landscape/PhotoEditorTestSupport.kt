package yo.host.ui.landscape

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.widget.Button
import android.widget.ImageView
import androidx.fragment.app.Fragment
import java.io.File
import mirivo.EditorFragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import yo.activity.idleUntil
import yo.app.R
import yo.valdero.activity.ValdeRoActivity

/**
 * A photo browsed in [organizer] (shown in [activity]) opens in the photo editor, which saves it as a
 * new landscape: the organizer's request and the finished editor, whose result holds the landscape's id.
 */
fun saveBrowsedPhoto(activity: Activity, organizer: Fragment): Pair<Intent, ValdeRoActivity> {
    val photo = File(activity.cacheDir, "photo.jpg")
    val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.BLUE)
    photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    organizer.onActivityResult(4, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
    val request = shadowOf(activity).nextStartedActivityForResult
    val editor = Robolectric.buildActivity(ValdeRoActivity::class.java, Intent(request.intent)).setup().get()
    val waitFor = { done: () -> Boolean -> idleUntil(120_000, 50, 50, done) }
    waitFor { editor.findViewById<ImageView>(R.id.image)?.drawable != null }
    editor.findViewById<Button>(R.id.button).performClick()
    waitFor { (editor.getCurrentFragment() as? EditorFragment)?.view != null && editor.getPhotoData()?.photo != null }
    (editor.getCurrentFragment() as EditorFragment).onOptionsItemSelected(RoboMenuItem(R.id.apply))
    waitFor { editor.isFinishing }
    return request.intent to editor
}
