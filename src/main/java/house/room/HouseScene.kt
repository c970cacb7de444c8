/*
 * Drives a house's lit rooms and exterior layers in a landscape. Rooms register themselves through
 * addRoom. When the day changes, each room gets new light parameters; each moment, the local hour
 * is pushed into every RoomLight. The body, awning, neon, night illumination, snow and rooms are
 * recolored from the landscape's color transforms. Attaching looks up the named children and
 * prepares room items before a full update, and onUpdate runs only the passes its delta flags ask
 * for.
 */
package house.room

import app.core.Log2
import app.core.Size
import app.random.RandomUtils
import app.time.TimeUtils
import app.time.Ticker
import app.time.SoundEventQueue
import astro.RiseSet
import color.ColorTransform
import landscape.LandscapeDelta
import landscape.LandscapeContext
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import kotlin.random.Random

open class HouseScene(path: String, pseudoZ: Float, id: String? = null): LandscapePart(path, id) {
    private val rooms = ArrayList<SceneLayer>()
    val roomFactory = RoomFactory(this)
    private var scale5 = 1f
    private var snow: DisplayObject? = null
    private var sunHumanDarkTime: RiseSet? = null
    /**
     * Set to 0 on attach and on a location switch, so the next date pass compares against 0
     * instead of the last day it rolled.
     */
    private var lastDate = 0L
    var lightLevel = 1f
        private set
    var roomsLightContainer: DisplayObjectContainer? = null
        private set
    protected val colorTransform = ColorTransform.create()
    protected val airColorTransform = ColorTransform.create()
    /** Delayed light switches of the rooms (RoomLight schedules them here). */
    val eventQueue = SoundEventQueue()


    init {
        this.pseudoZ = pseudoZ
    }

    val frameTimer: Ticker
        get() = context2.renderer.frameTimer

    protected val season: String?
        get() = context2.momentModel.day.seasonId

    private fun updateRooms() {
        onSetup()
    }

    private fun activateRooms() {
        for (room in rooms) {
            room.activate()
        }
    }

    /**
     * Gives the room light a random dark threshold in (0.4, 0.7]; a roll of 0.5 yields 0.7 - 0.15
     * = 0.55.
     */
    private fun applyBrightness(room: SceneLayer) {
        val light = room.renderer
        light.setDarkThreshold((0.7F - Random.nextFloat() * 0.3).toFloat())
    }

    /**
     * Skips when the day matches lastDate. Otherwise type 1 rooms get random wake and sleep hours,
     * type 2 rooms take theirs from offsets, and any other type is logged and left unchanged.
     */
    private fun updateRoomsByDate() {
        val date = context2.day.date
        val dateDiff = TimeUtils.diff(this.lastDate, date)
        if (dateDiff == 0L) {
            return
        }
        lastDate = date
        sunHumanDarkTime = context2.day.sunHumanDarkTime
        val n = this.rooms.size
        for (rai in 0..<n) {
            val room = this.rooms[rai]

            when (room.roomType) {
                1 -> applyDayRoom(room)
                2 -> copyRoomLayout(room)
                else -> {
                    Log2.logSevere("Unexpected room type: ${room.roomType}")
                }
            }
        }
    }

    private fun updateHour() {
        setLocalHour(context2.moment.localRealHour)
    }

    private fun setLocalHour(hour: Float) {
        val n: Int = rooms.size
        for (rai in 0..<n) {
            val room: SceneLayer = rooms.get(rai)
            val light: RoomLight = room.renderer
            light.setTimeOfDay(hour)
            light.update()
        }
    }

    /**
     * Runs the date, hour and color passes in that order, so lights see the hour with the day's
     * parameters already set.
     */
    private fun updateAll() {
        updateRoomsByDate()
        updateHour()
        updateColors()
    }

    /**
     * Takes the base and "light" transforms for this depth. Neon switches between them by
     * darkness, night illumination shows only when dark, and snow shows only in winter with its
     * own "snow" transform.
     */
    private fun updateColors() {
        context2.findColorTransform(colorTransform, pseudoZ)
        context2.findColorTransform(airColorTransform, pseudoZ, "light")
        val isNight = context2.weather.isDark
        val lightLevel = context2.weather.brightness
        container.getChildByNameOrNull("awning")?.let {
            (it as DisplayObjectContainer).isInteractive = false
            it.setColorTransform(colorTransform)
        }
        container.getChildByNameOrNull("neon")?.let {
            applyNeon(it, colorTransform, airColorTransform, isNight)
        }
        container.getChildByNameOrNull("nightIllumination")?.let {
            it.isVisible = isNight
            if (isNight) {
                it.setColorTransform(airColorTransform)
            }
        }
        applyLighting(colorTransform, airColorTransform, lightLevel)
        this.snow?.apply {
            isVisible = (this@HouseScene.season == "winter")
            val colorTransform = requestColorTransform()
            context2.findColorTransform(colorTransform, pseudoZ, "snow")
            applyColorTransform()
        }
        onColorsApplied(colorTransform, airColorTransform, isNight)
    }

    private fun applyDayRoom(room: SceneLayer) {
        applyBrightness(room)
        initRoomParams(room)
    }

    /**
     * Type 2 rooms use offsetX as wake hour and offsetY as sleep hour; both are NaN unless set on
     * the SceneLayer.
     */
    private fun copyRoomLayout(room: SceneLayer) {
        val light = room.renderer
        applyBrightness(room)
        light.timeWake = room.offsetX
        light.timeSleep = room.offsetY
    }

    /**
     * Calls activate on every room, which disposes each room's items.
     */
    override fun onDispose() {
        activateRooms()
    }

    override fun setVisible2(visible: Boolean) {
        super.setVisible2(visible)
        for (room in rooms) {
            room.setActive(visible)
        }
    }

    override fun onInit() {
        updateRooms()
    }


    /**
     * A full delta refreshes everything, clearing lastDate first if the location switched;
     * otherwise the day, moment and light flags each trigger only their own pass.
     */
    override fun onUpdate(delta: LandscapeDelta) {
        val momentDelta = delta.momentDelta
        if (delta.all) {
            if (momentDelta != null && momentDelta.location?.switched == true) {
                lastDate = 0L
            }
            updateAll()
            return
        }
        if (delta.day) {
            updateRoomsByDate()
        }
        if (momentDelta?.moment == true) {
            updateHour()
        }
        if (delta.light) {
            updateColors()
        }

    }

    protected open fun onSetup() {
    }

    /**
     * The wake hour is rolled from smallRange (6..10) and the sleep hour from largeRange (20..25),
     * both modulo 24, so a sleep roll of 24.5 becomes 0.5; about 5% of rooms ignore time.
     */
    protected open fun initRoomParams(room: SceneLayer) {
        val light = room.renderer
        light.timeWake = RandomUtils.randomInRange(smallRange) % 24
        light.timeSleep = RandomUtils.randomInRange(largeRange) % 24
        light.ignoreTime = Random.nextFloat() < 0.05F
    }

    protected open fun onColorsApplied(ct: FloatArray, airCt: FloatArray, isNight: Boolean) {
    }

    /**
     * Requires a "body" child and throws IllegalStateException otherwise; each room then passes
     * both transforms to its items.
     */
    fun applyLighting(ct: FloatArray, airCt: FloatArray, lightLevel: Float) {
        container.getChildByNameOrNull("body")?.setColorTransform(ct) ?: error("body missing")
        this.lightLevel = lightLevel

        for (room in rooms) {
            room.applyColors(ct, airCt)
        }
    }

    /**
     * A neon container with children toggles its "day" and "night" children and colors only the
     * visible one; any other neon object copies the transform for the current state, which must be
     * non-null.
     */
    protected fun applyNeon(neon: DisplayObject, dayCt: FloatArray?, nightCt: FloatArray?, isNight: Boolean) {
        if (neon is DisplayObjectContainer && neon.children.size != 0) {
            neon.getChildByName("day")?.let {
                it.isVisible = !isNight
                if (it.isVisible) {
                    it.setColorTransform(dayCt)
                }
            }
            neon.getChildByName("night")?.let {
                it.isVisible = isNight
                if (it.isVisible) {
                    it.setColorTransform(nightCt)
                }
            }
        } else {
            val colorTransform = neon.requestColorTransform()
            val ct = checkNotNull(if (isNight) nightCt else dayCt)
            ColorTransform.copy(ct, colorTransform)
            neon.applyColorTransform()
        }
    }

    protected fun setSnow(snow: DisplayObject?) {
        if (this.snow == snow) return
        this.snow = snow
    }

    override fun onDetach() {
        detachContainer()
    }

    /**
     * Rooms added while the scene is not playing start inactive until setVisible2 switches them.
     */
    fun addRoom(room: SceneLayer) {
        room.setActive(isPlaying())
        rooms.add(room)
    }

    /**
     * Attaches before updating so updateAll sees the snow child, and clears lastDate so the date
     * pass does not skip.
     */
    override fun onAttachSetup() {
        attachContainer(container)
        lastDate = 0L
        updateAll()
    }
    protected fun attachContainer(container: DisplayObjectContainer) {
        roomsLightContainer = container.getChildByNameOrNull("rooms_light") as DisplayObjectContainer?
        setSnow(container.getChildByNameOrNull("snow"))
        for (room in rooms) {
            room.prepareChildren()
        }
    }

    protected fun detachContainer() {
        roomsLightContainer = null
        for (room in rooms) {
            room.finishChildren()
        }
    }

    companion object {
        private val largeRange = Size(20f, 25f)
        private val smallRange = Size(6f, 10f)
    }
}
