package yo.activity

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.debug.MainFragment
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.server.LocalServerRule
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord

/**
 * The README's start: runs the program (MainActivity inside YoWindowApplication) against the local
 * weather server for `start.seconds` seconds (20 by default), then prints what it shows. Its name
 * keeps it out of the normal test run; `mvn -B test -Dtest=AppStart` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    companion object {
        @JvmField @ClassRule val server = LocalServerRule()
    }

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + System.getProperty("start.seconds", "20").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        printMainWindow(activity)
    }

    /**
     * The main window: its selected location and that location's current weather as the window's
     * model holds them (or, while the window's scene has not started, as the app's location manager
     * and weather cache hold them), and its view tree.
     */
    private fun printMainWindow(activity: MainActivity) {
        val main = activity.supportFragmentManager.fragments.filterIsInstance<MainFragment>().first()
        val m = YoModel.locationManager
        val location = runCatching { main.mainWindow.getModel().location.takeIf { it.id != null } }.getOrNull()
        val id = location?.id ?: m.resolveId(m.selectedId)!!
        val weather = location?.weather?.current?.weather
            ?: (WeatherManager.cache.getRecord(m.createWeatherRequest(id, "current"), false) as CurrentWeatherRecord?)?.weather
        println("Location: ${LocationInfoCollection.get(id).name} ($id)" + if (location == null) ", from the app's model: the window's scene has not started" else "")
        println("Temperature: ${weather?.temperature?.value} °C")
        println("Sky: ${weather?.sky?.description?.value} (clouds ${weather?.sky?.clouds?.value}, precipitation ${weather?.sky?.precipitation?.mode})")
        println("Views:")
        printView(activity.window.decorView, "  ")
    }

    private fun printView(view: View, indent: String) {
        val id = if (view.id > 0) runCatching { " #" + view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
        val text = if (view is TextView) " \"${view.text}\"" else ""
        val hidden = if (view.visibility != View.VISIBLE) " (hidden)" else ""
        println("$indent${view.javaClass.simpleName}$id$text$hidden")
        if (view is ViewGroup) (0 until view.childCount).forEach { printView(view.getChildAt(it), "$indent  ") }
    }
}
