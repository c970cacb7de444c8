package yo.lib.mp.model.options

import android.os.Looper
import app.units.UnitSystems
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.setUpMainThread
import yo.lib.mp.model.YoModel

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class OptionsTest {
    @Before
    fun setUp() {
        // What the start of the program (Host) sets up: the application context, the main thread
        // and the model's options.
        setUpMainThread()
        YoModel.options = Options()
    }

    /** Loads options.json as the start does, through the options' own load task. */
    private fun loadUnitSystem(selected: String): String {
        val options = YoModel.options
        java.io.File(options.path).writeText("""{"unitSystem":{"selected":"$selected"}}""")
        options.loadTask!!.start()
        val deadline = System.currentTimeMillis() + 30000
        while (!options.isLoaded && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return options.writeJson()["unitSystem"]!!.jsonObject["selected"]!!.jsonPrimitive.content
    }

    @Test
    fun unitSystemChoiceIsLoadedAndWrittenBack() {
        assertEquals("metric", loadUnitSystem("metric"))
        assertEquals("metric", UnitSystems.getCurrent().getId())
    }
}
