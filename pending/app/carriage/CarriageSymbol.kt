package app.carriage

import app.flags.AppBuildInfo
import gl.particles.Vector2
import app.landscape3.StreetVehicle
import app.random.RandomUtils
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Rectangle
import app.street.StreetLife
import valrarex.JsonErrorMapper
import symbols.SymbolSource
import text.CharClass
import kotlin.math.PI
import kotlin.math.max
import kotlin.random.Random

class CarriageSymbol constructor(streetLife: StreetLife): StreetVehicle(streetLife, "CarriageSymbol", 0.35f)  {
    private var tapCount = 0
    init {
        baseScale = 85f
        setWheelScale(11.975f)
        colorIndex = RandomUtils.randomElementOf(JsonErrorMapper.colors)
        defaultSymbolNames = SymbolSource.create()
    }

    override fun doDispose() {
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Wheels start at a random angle between 0 and 2π radians, so carriages do not all show
        // their spokes in the same position.
        checkNotNull(wheel1).rotation = (Random.nextFloat() * 360 * PI / 180.0).toFloat()
        checkNotNull(wheel2).rotation = (Random.nextFloat() * 360 * PI / 180.0).toFloat()
        val minWidth = AppBuildInfo.density * 30
        val minHeight = (AppBuildInfo.density * 30).toInt()
        val mv = Vector2()
        DisplayUtil.measureScale(content, mv)
        // Visible size is the measured content size multiplied by the current scale.
        width = mv.values[0] * scale
        height = mv.values[1] * scale
        // The hit area is never smaller than the minimum size
        mv.values[0] = max(mv.values[0], minWidth.toInt() / scale)
        mv.values[1] = max(mv.values[1], minHeight / scale)
        // The hit area is centred horizontally and extends upward from the origin, so the origin
        // sits at the carriage's bottom edge.
        hitRect = Rectangle(-mv.values[0] / 2f, -mv.values[1], mv.values[0], mv.values[1])
    }
    override fun doTap(e: PixiEvent) {
        super.doTap(e)
        tapCount++
    }

    override fun onStageAddedHook() {
    }

    override fun onTapped() {
        playSound("baby-${CharClass.formatNumber(RandomUtils.randomInt(1, 10))}", 0.7f)
    }


    override fun tick(l: Long) {
        super.tick(l)
        // Motion only advances while moveState is 0.
        if (getState() == 0) {
            updateMovement(l.toFloat())
        }
    }

}
