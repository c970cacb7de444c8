/*
 * Builds the app's activity from an intent of the kind the system sends to show why an app uses a
 * permission group, here the location group, and checks that it shows its explanatory text. The
 * main looper runs until the first text view exists, and then the test checks that view's text and
 * that a second one is shown.
 */
package yo.activity.permission

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class LocationPermissionRationaleActivityTest {

    @Test
    fun theSystemOpensTheRationaleForTheLocationGroup() {
        // The system opens it by its permission-usage intent, with the permission group it asks about.
        val context = ApplicationProvider.getApplicationContext<Context>()
        val intent = Intent(Intent.ACTION_VIEW_PERMISSION_USAGE).setPackage(context.packageName)
            .putExtra(Intent.EXTRA_PERMISSION_GROUP_NAME, Manifest.permission_group.LOCATION)
        // The class comes from the package manager's match for the intent, so the test fails here
        // unless the app's manifest declares an activity for this action.
        intent.setClassName(context, checkNotNull(context.packageManager.resolveActivity(intent, 0)).activityInfo.name)
        val activity = Robolectric.buildActivity(LocationPermissionRationaleActivity::class.java, intent).setup().get()
        // Up to 1200 rounds of 50 ms (about a minute); on timeout the loop just ends and the
        // checks below fail.
        for (i in 0 until 1200) {
            if (activity.findViewById<TextView>(R.id.text1) != null) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Get accurate weather forecast right for your location.", activity.findViewById<TextView>(R.id.text1).text)
        assertTrue(activity.findViewById<TextView>(R.id.text2).isShown)
    }
}
