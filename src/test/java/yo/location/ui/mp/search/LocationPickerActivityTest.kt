package yo.location.ui.mp.search

import android.app.Activity
import android.os.Looper
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.loadHost
import yo.activity.shows
import yo.app.R
import yo.lib.mp.model.server.WithLocalServer

@RunWith(RobolectricTestRunner::class)
class LocationPickerActivityTest : WithLocalServer() {
    @Test
    fun aNamePrefixListsTheMatchingPlacesAndPickingOneReturnsItsLocation() {
        // The picker is opened from the running app: the host's start has finished.
        loadHost()
        val activity = Robolectric.buildActivity(LocationPickerActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val list = activity.findViewById<RecyclerView>(R.id.suggestion_list)
        val rows = { (0 until list.childCount).map { list.getChildAt(it) } }
        val london = "London, England, United Kingdom"
        // A place whose info the server does not have: the picker stays open, returning no location.
        val search = (activity.currentFragment as LocationSearchFragment).viewModel
        search.onLocationSelected(SearchItem("gn:1"))
        for (i in 0 until 200) {
            if (search.listState.value != LocationSearchController.ListState.STATE_PROGRESS) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertFalse(activity.isFinishing)
        activity.findViewById<EditText>(R.id.editor).setText("Lon")
        // the search waits for more typing (half a second) before it asks the server
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        for (i in 0 until 1200) {
            // the search lists the server's place, with its region and country
            if (rows().any { shows(it, london) }) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        rows().first { shows(it, london) }.performClick()
        for (i in 0 until 1200) {
            if (activity.isFinishing) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // London's GeoNames id.
        assertEquals("gn:2643743", shadowOf(activity).resultIntent.getStringExtra("locationId"))
    }
}
