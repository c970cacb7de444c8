/*
 * Holds one egg's looks, landscape and found state, and adds itself to its model's egg list at
 * index id when built. Setting isFound to a new value dispatches onChange, and a switch to true
 * first notifies the model through handleEggFound. Only found eggs write JSON.
 */
package yo.lib.mp.model.landscape.eggHunt

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.json.JsonUtils

class Egg(private val model: EggHuntModel, val id: Int) {
    var isFound = false
        set(value) {
            if (field == value) return
            field = value
            if (value) {
                model.handleEggFound(this)
            }
            onChange.dispatch(null)
        }
    var color = -1
    var spotColor = 0
    var spotsVisible = false
    @JvmField
    var landscapeId: String? = null
    var onChange = EventDispatcher()

    init {
        // A list insert needs id to be at most the current size, so eggs must be built in id
        // order.
        model.eggs.add(id, this)
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        if (isFound) {
            JsonUtils.putInt(parent, "id", id)
            JsonUtils.putBooleanIfChanged(parent, "found", isFound, false)
        }
    }

    fun readJson(data: JsonObject) {
        isFound = JsonUtils.getBoolean(data, "found", false)
    }
}
