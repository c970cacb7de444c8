package yo.activity

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.debug.MainFragment
import app.text2.TextField
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import scene.MomentViewBase
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.server.WithLocalServer
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord

/**
 * The README's start: runs the program (MainActivity inside YoWindowApplication) against the local
 * weather server for `start.seconds` seconds (20 by default), then prints what it shows. Its name
 * keeps it out of the normal test run; `mvn -B test -Dtest=AppStart` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart : WithLocalServer() {
    @Test
    fun start() {
        installPlayServices()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The main looper's clock goes on with the real one, so the program's timeouts pass too.
        idleUntil(System.getProperty("start.seconds", "20").toLong() * 1000, 50, 50) { false }
        val main = activity.supportFragmentManager.fragments.filterIsInstance<MainFragment>().first()
        printMainWindow(activity, main)
        // On a phone-sized screen the inspector starts folded: a tap opens it, as a user opens it.
        if (main.mainWindow.isPreloaded) runCatching { openInspector(main.mainWindow) }
        printScene(main)
    }

    /**
     * The main window: its selected location and that location's current weather as the window's
     * model holds them (on the GL thread, where that model lives), or, while the window's model
     * has no location yet, as the app's location manager and weather cache hold them; and its view
     * tree.
     */
    private fun printMainWindow(activity: MainActivity, main: MainFragment) {
        val fromWindow = onGlThread(main) {
            val location = main.mainWindow.getModel().location
            location.id?.let { describe(location.info?.name, it, location.weather.current.weather) }
        }
        if (fromWindow != null) fromWindow.forEach(::println) else {
            val m = YoModel.locationManager
            val id = m.resolveId(m.selectedId)!!
            val weather = (WeatherManager.cache.getRecord(m.createWeatherRequest(id, "current"), false) as CurrentWeatherRecord?)?.weather
            describe(LocationInfoCollection.get(id).name, id, weather).forEachIndexed { i, line ->
                println(line + if (i == 0) ", from the app's model: the window's model has none" else "")
            }
        }
        println("Views:")
        printView(activity.window.decorView, "  ")
    }

    private fun describe(name: String?, id: String, weather: MomentWeather?) = listOf(
        "Location: $name ($id)",
        "Temperature: ${weather?.temperature?.value} °C",
        "Sky: ${weather?.sky?.description?.value} (clouds ${weather?.sky?.clouds?.value}, precipitation ${weather?.sky?.precipitation?.mode})")

    /** Runs [read] on the main window's GL thread and waits for its answer; null while that thread has not started, or once it has stopped. */
    private fun <T> onGlThread(main: MainFragment, read: () -> T?): T? {
        val controller = runCatching { main.mainWindow.glThreadController }.getOrNull() ?: return null
        var result: T? = null
        val done = CountDownLatch(1)
        controller.post {
            try {
                result = read()
            } finally {
                done.countDown()
            }
        }
        if (done.await(5, TimeUnit.SECONDS)) return result
        println("(The main window's GL thread does not answer: it has stopped.)")
        return null
    }

    /**
     * The main window's scene, read on its GL thread: the stage's display tree three levels deep
     * (class and name of each object) and the texts that the inspector shows.
     */
    private fun printScene(main: MainFragment) {
        val window = main.mainWindow
        val lines = onGlThread(main) {
            val stage = window.glView.stage
            val lines = mutableListOf<String>()
            printDisplayObject(stage, "  ", 3, lines)
            val inspector = find(stage) { it is MomentViewBase }
            val texts = inspector?.let { i -> all(i).filterIsInstance<TextField>().map { it.text }.filter { it.isNotBlank() } }
            lines += "Inspector: " + (texts?.joinToString(" | ") ?: "not on the stage" + if (window.isPreloaded) "" else ", the preload has not finished")
            lines
        } ?: return println("Stage: not read: the GL view's renderer has not started or has stopped")
        println("Stage:")
        lines.forEach(::println)
    }

    private fun printDisplayObject(o: DisplayObject, indent: String, depth: Int, lines: MutableList<String>) {
        val hidden = if (!o.isVisible) " (hidden)" else ""
        lines += "$indent${o.javaClass.simpleName}" + (o.name?.let { " '$it'" } ?: "") + hidden
        if (o is DisplayObjectContainer && depth > 0) o.children.forEach { printDisplayObject(it, "$indent  ", depth - 1, lines) }
    }

    private fun all(o: DisplayObject): List<DisplayObject> = listOf(o) + ((o as? DisplayObjectContainer)?.children?.flatMap { all(it) } ?: emptyList())

    private fun find(o: DisplayObject, test: (DisplayObject) -> Boolean) = all(o).firstOrNull(test)

    private fun printView(view: View, indent: String) {
        val id = if (view.id > 0) runCatching { " #" + view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
        val text = if (view is TextView) " \"${view.text}\"" else ""
        val hidden = if (view.visibility != View.VISIBLE) " (hidden)" else ""
        println("$indent${view.javaClass.simpleName}$id$text$hidden")
        if (view is ViewGroup) (0 until view.childCount).forEach { printView(view.getChildAt(it), "$indent  ") }
    }
}
