/*
 * Sets up a promo run on the host window and then cycles through a fixed array of promo scenes,
 * which here holds only SummerPromo. Construction picks a locale from LocaleCatalog, keeps it in
 * settings for the scenes, and applies it. It also posts a deferred task that renames the
 * location's main info from that locale's city names and refreshes the location manager. nextScene
 * disposes whatever scene is running and starts the next one, and update only advances. Scenes
 * call loadJson to read their weather assets.
 */
package app.promo

import app.core.Clock
import java.io.IOException
import kotlinx.serialization.json.JsonObject
import app.location2.LocaleCatalog
import app.location2.LocaleCatalog.LocaleInfo
import app.main.YoWindow
import rs.lib.mp.file.FileUtils
import app.script.MotionTween
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager

class PromoController(win: YoWindow) {
    val host: YoWindow
    private var currentScene: MotionTween? = null
    private val scenes: Array<MotionTween>
    private var sceneIndex = 0
    /**
     * Read by SummerPromo, which uses it to rename the location's main info.
     */
    var settings: LocaleInfo

    init {
        host = win
        val location: Location = host.momentContext.location
        scenes = arrayOf<MotionTween>(SummerPromo(this@PromoController))
        location.resolvedId
        val locale = LocaleCatalog.findLocaleInfo("ru")
        // Runs later on the main clock, so a missing mainInfo or city name throws at that point
        // rather than in the constructor.
        Clock.main().postDeferred {
            val mainInfo = location.mainInfo ?: throw IllegalStateException("Required value was null.")
            mainInfo.setName(locale.cityNames["10"] ?: throw IllegalStateException("Required value was null."))
            mainInfo.apply()
            val locationManager: LocationManager = YoModel.locationManager
            locationManager.invalidate()
            locationManager.apply()
        }
        locale.country = "metric"
        settings = locale
        LocaleCatalog.applyLocale(locale)
    }

    /**
     * Reads weather/<name>.js as a JSON asset. An IOException is printed and, like a null result,
     * turned into a RuntimeException naming the path, so callers never receive null.
     */
    fun loadJson(name: String): JsonObject {
        val path = "weather/$name.js"
        var result: JsonObject?
        try {
            result = FileUtils.readJsonAsset(path)
        } catch ( e: IOException) {
            e.printStackTrace()
            result = null
        }
        if (result == null) {
            throw RuntimeException("json load error, path: $path")
        }
        return result
    }

    fun update() {
        nextScene()
    }

    /**
     * sceneIndex always points at the next scene to start and wraps to 0 when it reaches
     * scenes.size. With one scene, every call disposes SummerPromo and then starts it again.
     */
    fun nextScene() {
        if (currentScene != null) {
            currentScene?.dispose()
        }
        if (sceneIndex == scenes.size) {
            sceneIndex = 0
        }
        val scene: MotionTween = scenes[sceneIndex]
        scene.start()
        currentScene = scene
        sceneIndex++
    }
}
