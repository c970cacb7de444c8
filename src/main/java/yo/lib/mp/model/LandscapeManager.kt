/*
 * Keeps the default landscape id and turns a location id into the landscape id to show for it.
 * Settings are saved through a ControlledFunction that calls validate() and so save():
 * invalidate() marks them for saving and apply() triggers the save asynchronously. readJson and
 * writeJson share the "defaultId" key and also pass the same JSON to the random controller.
 * findLandscapeIdForLocationId picks an id that can be abstract, and resolveLandscapeId then swaps
 * "#random" for the random controller's current id.
 */
package yo.lib.mp.model

import app.flags.AppBuildInfo
import app.core.Clock
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.thread.ControlledFunction
import yo.lib.mp.model.landscape.LandscapeRepository
import yo.lib.mp.model.landscape.RandomLandscapeController
import yo.lib.mp.model.location.LocationInfoCollection
import java.util.HashMap
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class LandscapeManager {
    val onChange = EventDispatcher2()
    /**
     * Built with this manager; its currentId is what "#random" turns into in resolveLandscapeId.
     */
    var randomController: RandomLandscapeController = RandomLandscapeController(this)
    private val validateAction = ControlledFunction(::validate, "LandscapeManager")
    /**
     * Stays null until readJson finds a value or setDefaultLandscapeId is called; until then
     * getDefaultLandscapeId returns the built-in id.
     */
    private var _defaultLandscapeId: String? = null

    /**
     * Serializes the same map that writeJson fills into one JSON object and starts a repository
     * write task without waiting for it.
     */
    private fun save() {
        val jsonMap = HashMap<String, JsonElement>()
        writeJson(jsonMap)
        val task = LandscapeRepository.WriteOptionsJsonTask(JsonUtils.toJsonString(JsonObject(jsonMap)))
        task.start()
    }

    internal fun validate() {
        save()
    }

    fun apply() {
        validateAction.callAsync()
    }

    /**
     * Must be called on the thread that Clock checks. The result may still be "#random", so
     * callers that need a concrete id go through resolveLandscapeIdForLocationId.
     */
    fun findLandscapeIdForLocationId(locationId: String): String {
        Clock.get().checkThread()
        val locationManager = YoModel.locationManager
        val cityId = locationManager.resolveCityIdOrNull(locationId)
        val locationInfo = LocationInfoCollection.getOrNull(cityId)

        // fallback when there is no info for the location
        if (locationInfo == null) {
            return getDefaultLandscapeId()
        }

        var landscapeId = locationInfo.findLandscapeId()
        val geoLocationInfo = locationManager.geoLocationInfo
        val geoLandscapeId = geoLocationInfo.landscapeId

        // Home handling applies only when the id is "#home" and geo location is on.
        val isHome = locationId == "#home" && locationManager.isGeoLocationEnabled
        val isGlobal = landscapeId == "#global"
        // "#global" becomes the default, or the geo landscape when the geo location resolves to
        // the same city as this location.
        if (isGlobal) {
            // will be overridden by geo-landscape on handling home place "#home"
            // but will be preserved non-home geo location cases
            landscapeId = getDefaultLandscapeId()
            if (locationManager.isGeoLocationEnabled && geoLandscapeId != null && cityId == locationManager.resolveCityIdOrNull(geoLocationInfo.locationId)) {
                landscapeId = geoLandscapeId
            }
            // home case is below, it has priority
        }
        // Home is checked after the "#global" step, so it overrides that result.
        if (isHome) {
            if (AppBuildInfo.Flags.isGeoLocationAllowed()) {
                // the geo landscape is used for home as is
                landscapeId = geoLandscapeId ?: getDefaultLandscapeId()
            } else {
                // Example: the location gives "x", the geo landscape is "g" and
                // landscapeOverridesLocation is false, so "x" is kept. If that flag is true, or
                // the location had no landscape or was "#global", the result becomes "g".
                if (geoLandscapeId != null) {
                    if (geoLocationInfo.landscapeOverridesLocation || landscapeId == null || isGlobal) {
                        landscapeId = geoLandscapeId
                    }
                }
            }
        }

        // fallback
        return landscapeId ?: getDefaultLandscapeId()
    }

    fun getDefaultLandscapeId(): String {
        return _defaultLandscapeId ?: "com.yowindow.village"
    }

    fun getSelectedLandscapeId(): String {
        return findLandscapeIdForLocationId(YoModel.locationManager.selectedId)
    }

    fun invalidate() {
        validateAction.invalidate()
    }

    fun readJson() {
        val optionsJson = YoModel.landscapeRepo.optionsJson
        _defaultLandscapeId = JsonUtils.getString(optionsJson, "defaultId")
        randomController.readJson()
    }

    fun resolveLandscapeId(abstractLandscapeId: String): String {
        Clock.get().checkThread()
        // Only "#random" is substituted; any other id is returned unchanged.
        return if (abstractLandscapeId == "#random") {
            randomController.currentId
        } else {
            abstractLandscapeId
        }
    }

    fun resolveLandscapeIdForLocationId(locationId: String): String {
        Clock.get().checkThread()
        return resolveLandscapeId(findLandscapeIdForLocationId(locationId))
    }

    fun resolveLandscapeIdOrNull(landscapeId: String?): String? {
        Clock.get().checkThread()
        if (landscapeId == null) return null
        return resolveLandscapeId(landscapeId)
    }

    fun resolveSelectedLandscapeId(): String {
        return resolveLandscapeId(getSelectedLandscapeId())
    }

    fun setDefaultLandscapeId(value: String) {
        // A repeated value returns early, so there is no extra save and no extra onChange event.
        if (_defaultLandscapeId == value) return
        _defaultLandscapeId = value
        invalidate()
        this.onChange.dispatch()
    }

    fun start() {
        Clock.get().checkThread()
        randomController.start()
    }

    /**
     * Writes the same keys that readJson reads, so a save followed by a read restores the default
     * id and the random controller state.
     */
    fun writeJson(map: HashMap<String, JsonElement>) {
        JsonUtils.putString(
            map = map,
            key = "defaultId",
            s = _defaultLandscapeId,
        )
        randomController.writeJson(map)
    }
}
