/*
 * Tracks sixteen hidden eggs, each tied to a built-in landscape id, and whether each has been
 * found. The found set and a welcome flag are saved to and restored from JSON. The constructor
 * creates every egg in id order, then reads the optional saved JSON and reports parse failures to
 * CrashReporting. When an egg becomes found, its setter calls handleEggFound, which dispatches
 * onEggFound with an EggEvent and then onChange. Changes to isEnabled dispatch onEnabledChange,
 * while changes to the welcome flag and calls to restart() dispatch onChange.
 */
package yo.lib.mp.model.landscape.eggHunt

import app.core.Log2
import json.JsonCasts
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.json.JsonUtils
import app.telemetry.CrashReporting
import java.util.ArrayList
import java.util.LinkedHashMap

class EggHuntModel(json: String?) {
    @JvmField
    var onEggFound: EventDispatcher = EventDispatcher()
    @JvmField
    var onChange: EventDispatcher = EventDispatcher()
    @JvmField
    var onEnabledChange: EventDispatcher = EventDispatcher()
    /**
     * Each Egg inserts itself at its id, so an egg's index here equals its id.
     */
    val eggs = ArrayList<Egg>(COUNT)

    /**
     * Eggs must be created in ascending id order starting at 0, since Egg inserts at index id and
     * a gap would make the insert throw.
     */
    init {
        var e = Egg(this, ID_CLASSIC_1)
        e.color = 0x68C8FF
        e.spotColor = 0xFFFFFF
        e.spotsVisible = true
        e.landscapeId = "com.yowindow.village"

        e = Egg(this, ID_CLASSIC_2)
        e.color = 0x1C5A29
        e.spotColor = 0x89C786
        e.spotsVisible = true
        e.landscapeId = "com.yowindow.village"

        e = Egg(this, ID_SEASIDE)
        e.color = 0x20962B
        e.spotColor = 0xCCCCCC
        e.spotsVisible = true
        e.landscapeId = "com.yowindow.seaside"

        e = Egg(this, ID_AIRPORT)
        e.color = 0xDC2F00
        e.spotColor = 0xFFFFFF
        e.spotsVisible = true
        e.landscapeId = "com.yowindow.airport"

        e = Egg(this, ID_ORIENTAL)
        e.color = 0x433837
        e.spotColor = 0x7E7173
        e.spotsVisible = true
        e.landscapeId = "com.yowindow.oriental"

        e = Egg(this, ID_VALLEY)
        e.color = 0x6A5945
        e.spotColor = 0xA29383
        e.spotsVisible = true
        e.landscapeId = "com.yowindow.valley"

        e = Egg(this, ID_TOWN_1)
        e.color = 0x23A7CD
        e.spotColor = 0xFFFFFF
        e.spotsVisible = true
        e.landscapeId = "com.yowindow.town"

        e = Egg(this, ID_TOWN_2)
        e.color = 0x516887
        e.spotColor = 0xFFFFFF
        e.spotsVisible = true
        e.landscapeId = "com.yowindow.town"

        // The bunny eggs keep Egg's defaults: color -1, spotColor 0 and no spots.
        e = Egg(this, ID_TOWN_BUNNY_3)
        e.landscapeId = "com.yowindow.town"

        e = Egg(this, ID_TOWN_BUNNY_4)
        e.landscapeId = "com.yowindow.town"

        e = Egg(this, ID_TOWN_BUNNY_5)
        e.landscapeId = "com.yowindow.town"

        e = Egg(this, ID_AMERICANA_1)
        e.color = 0xDD6E68
        e.spotsVisible = true
        e.spotColor = 0xFFFFFF
        e.landscapeId = "com.yowindow.americana"

        e = Egg(this, ID_AMERICANA_2)
        e.color = 0x5E7083
        e.spotsVisible = true
        e.spotColor = 0xFFFFFF
        e.landscapeId = "com.yowindow.americana"

        e = Egg(this, ID_STATION_1)
        e.color = 0x68C8FF
        e.spotsVisible = true
        e.spotColor = 0xFFFFFF
        e.landscapeId = "com.yowindow.station"

        e = Egg(this, ID_STATION_2)
        e.color = 0x8CC449
        e.spotsVisible = true
        e.spotColor = 0xAEEE62
        e.landscapeId = "com.yowindow.station"

        e = Egg(this, ID_OCEAN)
        e.color = 0x7694AA
        e.spotsVisible = true
        e.spotColor = 0x8C8F96
        e.landscapeId = "com.yowindow.ocean"

        // Without saved JSON every egg starts unfound.
        if (json != null) {
            // checkNotNull throws IllegalStateException if parseResult gives null; a result
            // without an element has its exception, if any, reported rather than thrown.
            val loadResult = checkNotNull(JsonUtils.parseResult(json))
            loadResult.element?.let { data ->
                readJson(JsonCasts.toJsonObject(data))
            } ?: run {
                loadResult.exception?.let { CrashReporting.report(it) }
            }
        }
    }

    /**
     * Only a real change dispatches, and it dispatches onEnabledChange rather than onChange.
     */
    var isEnabled: Boolean = false
        get() = field
        set(value) {
            if (field == value) return
            field = value
            onEnabledChange.dispatch(null)
        }

    var isWelcomeSeen: Boolean = false
        get() = field
        set(value) {
            if (field == value) return
            field = value
            onChange.dispatch(null)
        }

    /**
     * Example: with 16 eggs of which 3 are found, this returns 13.
     */
    fun findMissingEggsCount(): Int {
        var n = 0
        val count = eggs.size
        for (i in 0 until count) {
            val egg = eggs[i]
            if (!egg.isFound) {
                n++
            }
        }
        return n
    }

    /**
     * Returns the first unfound egg on the given landscape, else the last unfound egg in the list,
     * else null. Example: if only eggs 2 and 5 are unfound and landscapeId is "com.yowindow.town",
     * egg 5 is returned. Every egg has a landscapeId, so a null argument matches none of them.
     */
    fun findNextMissingEgg(landscapeId: String?): Egg? {
        var egg: Egg? = null
        val count = eggs.size
        for (i in 0 until count) {
            val e = eggs[i]
            if (!e.isFound) {
                if (landscapeId == e.landscapeId) return e
                egg = e
            }
        }
        return egg
    }

    /**
     * The index is the egg id, 0 to 15; other values throw.
     */
    fun getEgg(index: Int): Egg {
        return eggs[index]
    }

    /**
     * Egg.writeJson writes data only for found eggs, so unfound eggs are left out of the "egg"
     * array, which is written even when empty.
     */
    fun writeJson(parent: MutableMap<String, JsonElement>) {
        val eggs = ArrayList<JsonElement>()
        val count = this.eggs.size
        for (i in 0 until count) {
            val egg = this.eggs[i]
            val eggData = LinkedHashMap<String, JsonElement>()
            egg.writeJson(eggData)
            if (eggData.isEmpty()) continue
            eggs.add(JsonObject(eggData))
        }
        JsonUtils.putArray(parent, "egg", JsonArray(eggs))
        JsonUtils.putBooleanIfChanged(parent, "welcomeSeen", isWelcomeSeen, false)
    }

    /**
     * Eggs not listed in the array keep their current state; a missing "egg" array stops reading
     * after the welcome flag.
     */
    fun readJson(data: JsonObject?) {
        isWelcomeSeen = JsonUtils.getBoolean(data, "welcomeSeen", false)
        val list = JsonUtils.getArray(data, "egg") ?: return
        val count = list.size
        for (i in 0 until count) {
            // Every array element must be a JSON object; anything else throws ClassCastException.
            val eggData = list[i] as JsonObject
            val id = JsonUtils.getIntOrDefault(eggData, "id", -1)
            if (id == -1) {
                Log2.warning("id not found for egg, node...\n$eggData")
                continue
            }
            // Ids above the last egg id, 15, are skipped.
            if (id > 15) {
                Log2.warning("unexpected egg id")
                continue
            }
            val egg = this.eggs[id]
            egg.readJson(eggData)
            // Marking an egg found here fires onEggFound and onChange through the egg's setter,
            // just as a live find does.
            egg.isFound = JsonUtils.getBoolean(eggData, "found", false)
        }
    }

    /**
     * Called by Egg's isFound setter after the field has been set to true.
     */
    fun handleEggFound(egg: Egg) {
        onEggFound.dispatch(EggEvent(egg))
        onChange.dispatch(null)
    }

    /**
     * Each egg that was found dispatches its own onChange, but onEggFound never fires; the model's
     * onChange fires once even if nothing changed.
     */
    fun restart() {
        val count = eggs.size
        for (i in 0 until count) {
            val egg = eggs[i]
            egg.isFound = false
        }
        onChange.dispatch(null)
    }

    companion object {
        /**
         * Ids double as indexes into eggs.
         */
        const val ID_CLASSIC_1 = 0
        const val ID_CLASSIC_2 = 1
        const val ID_SEASIDE = 2
        const val ID_AIRPORT = 3
        const val ID_ORIENTAL = 4
        const val ID_VALLEY = 5

        const val ID_TOWN_1 = 6
        const val ID_TOWN_2 = 7
        const val ID_TOWN_BUNNY_3 = 8
        const val ID_TOWN_BUNNY_4 = 9
        const val ID_TOWN_BUNNY_5 = 10

        const val ID_AMERICANA_1 = 11
        const val ID_AMERICANA_2 = 12

        const val ID_STATION_1 = 13
        const val ID_STATION_2 = 14

        const val ID_OCEAN = 15

        /**
         * Used as the initial capacity of eggs; it equals the number of ids above.
         */
        const val COUNT = 16
    }
}
