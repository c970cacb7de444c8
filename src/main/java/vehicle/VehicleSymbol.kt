/*
 * Base for street vehicles that carry an optional driver and passenger Man at seat points.
 * Subclasses must assign both seat points in their init before setDriver or setPassenger is
 * called. The vehicle picks a random colour when none is set, disposes its riders with itself,
 * changes speed on taps, and eases toward that speed while in state 0.
 */
package vehicle

import app.landscape3.StreetVehicle
import app.man.script.Man
import app.random.RandomUtils
import app.street.StreetLife
import gl.particles.Vector2
import rs.lib.mp.pixi.PixiEvent
import valrarex.JsonErrorMapper

abstract class VehicleSymbol(streetLife: StreetLife, symbolName: String) : StreetVehicle(streetLife, symbolName, 0.35f) {
    private var driver: Man? = null
    protected lateinit var driverSitPoint: Vector2
    private var passenger: Man? = null
    protected lateinit var passengerSitPoint: Vector2
    private var tapCount = 0

    override fun ensureSizeSet() {
        super.ensureSizeSet()
        // -1 means no colour has been chosen yet.
        if (colorIndex == -1) {
            colorIndex = RandomUtils.randomElementOf(JsonErrorMapper.colors)
        }
    }

    override fun doDispose() {
        driver?.let { if (!it.isDisposed) it.dispose() }
        passenger?.let { if (!it.isDisposed) it.dispose() }
        super.doDispose()
    }

    override fun doTap(e: PixiEvent) {
        super.doTap(e)
        val speed = vx
        // Taps cycle halve, halve, quadruple from the current vx; if vx has caught up each time, 8
        // becomes 4, then 2, then back to 8.
        var nextSpeed = if (tapCount % 3 == 0) speed / 2 else speed
        if (tapCount % 3 == 1) nextSpeed /= 2
        if (tapCount % 3 == 2) nextSpeed *= 4
        this.speed = nextSpeed
        tapCount += 1
    }

    fun setDriver(man: Man) {
        // Setting the same man again does nothing; a different previous driver is disposed.
        if (this.driver === man) return
        this.driver?.dispose()
        this.driver = man
        man.worldX = this.driverSitPoint.components[0]
        man.worldY = this.driverSitPoint.components[1]
        this.addChild(man)
    }

    fun setPassenger(man: Man) {
        if (this.passenger === man) return
        this.passenger?.dispose()
        this.passenger = man
        man.worldX = this.passengerSitPoint.components[0]
        man.worldY = this.passengerSitPoint.components[1]
        this.addChild(man)
    }

    override fun tick(time: Long) {
        super.tick(time)
        // Only in state 0 does this class drive movement; other states are left to the superclass
        // tick.
        if (getState() == 0) {
            val nextSpeed = speed
            approachSpeed(time.toFloat(), nextSpeed, this.accelerationFactor)
            updateMovement(time.toFloat())
        }
    }
}
