package app.migration

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.setUpMainThread
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class SaveLocationsJsonTaskTest {
    @Test
    fun migratesLocationSectionsIntoOptionsDatabase() {
        // What the start of the program sets up: the main thread's controller.
        setUpMainThread()
        val json = Json.parseToJsonElement(
            """{"favoriteLocations":{"home":"2643743"},"recentLocations":{"r1":"524901"}}"""
        ).jsonObject
        SaveLocationsJsonTask(json).doRun()

        val stored = MpOptionsDatabaseAccess.db.appdataFilesQueries.get("location").executeAsOne()
        val saved = Json.parseToJsonElement(stored.json).jsonObject
        // Favorites are flattened to the top level, recent locations keep their own key.
        assertEquals("2643743", saved["home"].toString().trim('"'))
        assertEquals("524901", saved["recentLocations"]!!.jsonObject["r1"].toString().trim('"'))
    }
}
