package yo.host.ui.landscape

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.widget.Button
import android.widget.ImageView
import androidx.fragment.app.Fragment
import app.debug.MainFragment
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
    organizer.onActivityResult(4, Activity.RESULT_OK, Intent().setData(photo(activity)))
    val request = shadowOf(activity).nextStartedActivityForResult
    val editor = openPhotoEditor(request.intent)
    val waitFor = { done: () -> Boolean -> idleUntil(120_000, 50, 50, done) }
    editor.findViewById<Button>(R.id.button).performClick()
    waitFor { (editor.getCurrentFragment() as? EditorFragment)?.view != null && editor.getPhotoData()?.photo != null }
    (editor.getCurrentFragment() as EditorFragment).onOptionsItemSelected(RoboMenuItem(R.id.apply))
    waitFor { editor.isFinishing }
    return request.intent to editor
}

/** A small photo in [activity]'s cache, as a file browser or the gallery hands it over. */
fun photo(activity: Activity): Uri {
    val photo = File(activity.cacheDir, "photo.jpg")
    val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.BLUE)
    photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return Uri.fromFile(photo)
}

/** The photo editor that [request] starts, once it shows its photo. */
fun openPhotoEditor(request: Intent): ValdeRoActivity {
    val editor = Robolectric.buildActivity(ValdeRoActivity::class.java, Intent(request)).setup().get()
    idleUntil(120_000, 50, 50) { editor.findViewById<ImageView>(R.id.image)?.drawable != null }
    return editor
}

/**
 * The organizer in the main window, as the landscape button opens it for the selected location (a
 * tap while the GL thread's deferred work runs does nothing, so it is tapped again).
 */
fun openOrganizer(main: () -> MainFragment): PritaVanFragment {
    var organizer: PritaVanFragment? = null
    idleUntil(120_000, 50, 50) {
        organizer = main().childFragmentManager.fragments.filterIsInstance<PritaVanFragment>().firstOrNull()
        if (organizer == null) main().mainWindow.openPritaVan()
        organizer?.view != null
    }
    return organizer!!
}
