/*
 * Drives the location picker's list of recent places through three flows in one run: opening a
 * place's properties from its row menu and bringing a rename back, deleting a place and undoing it
 * while reading the stored options database, and clearing the search text. Each interaction posts
 * work to the main looper, so every step is followed by idling it or polling with idleUntil before
 * anything is asserted. The row and menu lambdas read the RecyclerView's children afresh on each
 * call, because the rows are rebuilt after a rename or a delete.
 */
package yo.location.ui.mp.search

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import locationsettings.LocationPropertiesViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.findView
import yo.activity.idleUntil
import yo.activity.loadHost
import yo.activity.shows
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import yo.location.ui.mp.properties.LocationPropertiesActivity

@RunWith(RobolectricTestRunner::class)
class LocationSearchFragmentTest {

    @Test
    fun aPlacesPropertiesOpenFromItsMenuAndARenameComesBackAndAnUndoneDeleteIsStoredWhereItWas() {
        // The search is opened from the running app: the host's start has finished.
        loadHost()
        val search = Robolectric.buildActivity(LocationPickerActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val list = search.findViewById<RecyclerView>(R.id.suggestion_list)
        // Only children attached at the moment of the call are searched, and the result is null
        // when none shows the name, which the check for "Edo" relies on.
        val row = { name: String -> (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { shows(it, name) } }
        // The row's menu: Delete, Properties, Set as Home.
        val menu = { name: String ->
            checkNotNull(row(name)).findViewById<View>(R.id.action).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(search.application).latestPopupWindow.contentView.let { it as? ListView ?: (it as ViewGroup).getChildAt(0) as ListView }
        }
        // Positions follow the menu's order, so position 1 is Properties; the popup's content is
        // either the ListView itself or a group holding it as its first child, and the menu lambda
        // unwraps both cases.
        menu("Tokyo").performItemClick(null, 1, 0)
        shadowOf(Looper.getMainLooper()).idle()

        // nextStartedActivityForResult takes the recorded start off the shadow's list, so the
        // properties screen is built by hand from that same intent below.
        val started = shadowOf(search).nextStartedActivityForResult
        assertEquals(LocationPropertiesActivity::class.java.name, started.intent.component?.className)
        assertEquals("gn:1850147", started.intent.getStringExtra("extra_location_id"))
        val properties = Robolectric.buildActivity(LocationPropertiesActivity::class.java, started.intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The rename goes through the properties fragment's view model, and Back is what ends that
        // screen.
        ViewModelProvider(checkNotNull(properties.currentFragment)).get(LocationPropertiesViewModel::class.java).onNameChanged("Edo")
        properties.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()

        // The test hands the properties screen's result code and intent to the search itself with
        // receiveResult, keyed by the intent it started, as the system would deliver
        // onActivityResult.
        shadowOf(search).receiveResult(started.intent, shadowOf(properties).resultCode, shadowOf(properties).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(row("Edo") != null)

        // Its Delete, then the snackbar's Undo: the place is back where it was in the stored list of recent places.
        val before = YoModel.locationManager.recentLocations.toList()
        // Reads the "location" appdata record straight from the database and lists the ids under
        // recentLocations.location; a missing record is parsed as "{}", and any missing level
        // gives null.
        val stored = {
            val json = MpOptionsDatabaseAccess.db.appdataFilesQueries.get("location").executeAsOneOrNull()?.json ?: "{}"
            Json.parseToJsonElement(json).jsonObject["recentLocations"]?.jsonObject?.get("location")?.jsonArray?.map { it.jsonObject["id"]!!.jsonPrimitive.content }
        }
        menu("Edo").performItemClick(null, 0, 0)
        // Waiting until the id leaves the stored list shows the delete was written before Undo is
        // pressed; a null result keeps the wait going, since null == false is false.
        idleUntil { stored()?.contains("gn:1850147") == false }
        // The snackbar's Undo is found by its text anywhere under the window's decor view.
        findView(search.window.decorView) { it is TextView && it.text.toString() == "Undo" }!!.performClick()
        // Comparing whole lists also checks order, so the restored place must come back at its old
        // index, not at the end.
        idleUntil { stored() == before }
        assertEquals(before, YoModel.locationManager.recentLocations)
        assertEquals(before, stored())

        // With no speech recognizer on the device, the voice button stays hidden once the clear button empties the text.
        search.findViewById<TextView>(R.id.editor).text = "Tok"
        search.findViewById<View>(R.id.clear_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // GONE, not INVISIBLE: the button takes no space in the layout.
        assertEquals(View.GONE, search.findViewById<View>(R.id.voice_button).visibility)
    }
}
