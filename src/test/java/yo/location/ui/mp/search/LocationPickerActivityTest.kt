package yo.location.ui.mp.search

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core.ReadyCallback
import app.startup.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class LocationPickerActivityTest {

    private fun shows(view: View, text: String): Boolean =
        (view is TextView && view.text.toString() == text) ||
            (view is ViewGroup && (0 until view.childCount).any { shows(view.getChildAt(it), text) })

    @Test
    fun pickingASuggestedPlaceReturnsItsLocation() {
        // The picker is opened from the running app: the host's start has finished.
        Host.startupGate.whenReady(ReadyCallback {})
        for (i in 0 until 200) {
            if (Host.isHostLoaded()) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val activity = Robolectric.buildActivity(LocationPickerActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val list = activity.findViewById<RecyclerView>(R.id.suggestion_list)
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { shows(it, "Prague") }
        row.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // Prague's GeoNames id.
        assertEquals("gn:3067696", shadowOf(activity).resultIntent.getStringExtra("locationId"))
    }
}
