package sky.light

import color.ColorInterpolator
import landscape.LandscapeDelta
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle

/**
 * A landscape part showing water: a main wave sheet (and a narrow moon sheet for the moon's
 * reflection) laid over [water]'s bounds. Subclasses build the sheets in [createWaterSheet], set
 * their motion in [createIceSheets] and [positionMoonWave]; the part redoes the motion whenever
 * the weather or the light changes.
 */
open class WaterPart(path: String? = null, anchor: String? = null) : LandscapePart(path, anchor) {

    enum class IcePolicy { NONE, WINTER }

    /** The water area with its sheets and the optional reflection. */
    class Water {
        var bounds: Rectangle? = null
            private set
        var mainSheet: WaveSheet? = null
            private set
        var moonSheet: WaveSheet? = null
            private set
        val sheets = ArrayList<WaveSheet>()
        var reflection: DisplayObject? = null
            private set

        fun setBounds(r: Rectangle) { bounds = r }

        /** The first sheet added is the main one. */
        fun addSheet(s: WaveSheet) {
            sheets.add(s)
            if (mainSheet == null) mainSheet = s
        }

        fun addMoonSheet(s: WaveSheet) { moonSheet = s }

        fun attachReflection(dob: DisplayObject) { reflection = dob }

        fun clear() {
            sheets.clear()
            mainSheet = null
            moonSheet = null
            reflection = null
        }
    }

    val water = Water()

    var colorMap: ColorInterpolator? = null
        @JvmName("assignColorMap") set
    fun setColorMap(value: ColorInterpolator?) { colorMap = value }

    var startLevel = 0f
        private set
    var endLevel = 0f
        private set

    fun setLevels(startLevel: Float, endLevel: Float) {
        this.startLevel = startLevel
        this.endLevel = endLevel
    }

    /** A colour-map input that stays put instead of following the light; NaN when unset. */
    var fixedTemp = Float.NaN
        @JvmName("assignFixedTemp") set
    fun setFixedTemp(value: Float) { fixedTemp = value }

    var moonWaveEnabled = true

    var icePolicy = IcePolicy.NONE
        @JvmName("assignIcePolicy") set
    fun setIcePolicy(value: IcePolicy) { icePolicy = value }

    /** Frozen water: under the winter policy, or when the air is below zero. */
    val isCold: Boolean
        get() {
            if (icePolicy == IcePolicy.WINTER) return true
            val t = context.weatherModel.temperature.value
            return !t.isNaN() && t < 0f
        }

    protected open fun createWaterSheet() {
    }

    protected open fun createIceSheets() {
    }

    protected open fun positionMoonWave(msheet: WaveSheet) {
    }

    /** A copy of [sheet] for the moon's reflection, narrowed afterwards by the caller. */
    protected fun cloneMoonWave(sheet: WaveSheet): WaveSheet = sheet.copy()

    override fun onAttachSetup() {
        super.onAttachSetup()
        water.clear()
        createWaterSheet()
        updateMotion()
    }

    override fun onDetach() {
        water.clear()
        super.onDetach()
    }

    override fun onUpdate(delta: LandscapeDelta) {
        super.onUpdate(delta)
        if (delta.all || delta.weather || delta.light) updateMotion()
    }

    private fun updateMotion() {
        if (water.mainSheet == null) return
        createIceSheets()
        val m = water.moonSheet ?: return
        if (moonWaveEnabled) positionMoonWave(m)
    }
}
