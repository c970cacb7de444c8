/*
 * Carriage of a PassengerTrain that reads the train's color, window flag and time factor. It uses
 * them to paint its wall, show or hide its doorways and seat randomly spawned passengers behind
 * the glass. It also tints its parts by depth and by day or night, and turns its wheels from the
 * train's speed. updateState relies on the train having already run updateTimeFactor, which sets
 * both the color and the time factor it reads.
 */
package app.train

import color.ColorTransform
import landscape2.LandscapeView3
import landscape.LandscapeContext
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import kotlin.random.Random

class PassengerCarriage(
    train: PassengerTrain,
    private val spriteTree: SpriteTree,
    landscapeView: LandscapeView3,
    dob: DisplayObject,
    private val passengerFactory: PassengerFactory
) : TrainVan(train, landscapeView, dob) {
    /**
     * The door flags are read only by updateState, so a change shows on its next call.
     */
    private var leftDoorOpen = false
    private var rightDoorOpen = false

    /**
     * A missing named child makes the null cast fail when the carriage is built.
     */
    private val bodyContainer = (container.getChildByNameOrNull("body") as DisplayObjectContainer)
    private val leftDoorway = (bodyContainer.getChildByNameOrNull("leftDoorway") as DisplayObject)
    private val rightDoorway = (bodyContainer.getChildByNameOrNull("rightDoorway") as DisplayObject)
    private val glass = (container.getChildByNameOrNull("glass") as DisplayObject)
    private val backGlass = (container.getChildByNameOrNull("backGlass") as DisplayObject)
    private val backWall = (container.getChildByNameOrNull("backWall") as DisplayObject)
    private val wall = (bodyContainer.getChildByNameOrNull("wall") as DisplayObject)
    private val top = (bodyContainer.getChildByNameOrNull("top") as DisplayObject)
    private val label = (bodyContainer.getChildByNameOrNull("label") as DisplayObject)
    private val colorTransform = ColorTransform.createTransform()
    private val lightTransform = ColorTransform.createTransform()
    private val glassTransform = ColorTransform.createTransform()

    init {
        val scale = landscapeView.getScale()
        setLength(349.55f * scale)
        height = scale * 14.5f
        top.setColorLight(0x888888)
        label.alpha = 0.8f
        initWheels(container)
    }

    private fun addPassenger(x: Float, y: Float, direction: Int) {
        val passenger = passengerFactory.createPassenger()
        passenger.autodispose = true
        // Inserting at the glass's index moves the glass up one place, so the passenger is drawn
        // behind the window but above earlier children; a missing glass fails the check with
        // IllegalStateException.
        val glassIndex = container.getChildIndexByName("glass")
        check(glassIndex != -1) { "glass not found in the Carriage" }
        passenger.x = x
        passenger.y = y
        passenger.direction = direction
        container.addChildAt(passenger, glassIndex)
    }

    private fun spawnPassengers() {
        val scale = landscapeView.getScale()
        val td = train as PassengerTrain
        val timeFactor = td.getTimeFactor()
        // Five seat pairs spaced 47 unscaled units apart; each seat fills with probability 0.9
        // times the time factor, so a factor of 1 gives 90 percent per seat and 0 leaves the
        // carriage empty.
        val seatsPerSide = 5
        val pitch = 47f
        for (i in 0 until seatsPerSide) {
            val base = i * pitch + 85.65f
            if (Random.nextFloat() < 0.9f * timeFactor) {
                // The first seat of each pair faces direction 2 and is jittered right by up to 4;
                // for i = 0 its x lies between 85.65 and 89.65 before scaling.
                addPassenger(
                    (base + 4 * Random.nextFloat()) * scale,
                    scale * -48f,
                    2
                )
            }
            if (Random.nextFloat() < 0.9f * timeFactor) {
                // The second seat faces direction 1 and is jittered left from 114 + i*47; for i =
                // 0 it lies between 110 and 114.
                addPassenger(
                    (i * pitch + 114f - 4 * Random.nextFloat()) * scale,
                    -48f * scale,
                    1
                )
            }
        }
    }

    fun updateState() {
        val wallColor = wall.requestColorTransform()
        val td = train as PassengerTrain
        // The wall color comes from the train's colorIndex, which stays -1 until updateTimeFactor
        // has run.
        ColorTransform.setColor(wallColor, td.getColorIndex())
        wall.applyColorTransform()

        // A doorway shows only while its door is closed and the train's window flag is set.
        leftDoorway.isVisible = !leftDoorOpen && td.isWindowOpen()
        rightDoorway.isVisible = !rightDoorOpen && td.isWindowOpen()

        td.getColorIndex()

        spawnPassengers()
    }

    fun setLeftDoorOpen(open: Boolean) {
        leftDoorOpen = open
    }

    fun setRightDoorOpen(open: Boolean) {
        rightDoorOpen = open
    }

    override fun onPress() {
        // Train types 1 and 3 react with applause, any other type with an ouch.
        if (train.getType() == "1" || train.getType() == "3") {
            playSound("bus_applause", 1f)
        } else {
            playSound("bus_ouch", 1f)
        }
    }

    override fun applyColorTransforms() {
        // Body, shadow and reflection share one depth-based transform; lightTransform holds the
        // landscape's light layer at the same depth and is mixed into the glass.
        val c = worldZ / landscapeView.projector.scale
        context.findColorTransform(this.colorTransform, c)
        context.findColorTransform(this.lightTransform, c, "light")
        this.bodyContainer.setColorTransform(this.colorTransform)
        shadowDob?.setColorTransform(this.colorTransform)
        reflectionDob?.setColorTransform(this.colorTransform)
        this.backGlass.alpha = 0.5f
        this.backGlass.color = 0x555555
        this.backWall.color = 0x555555
        // Day tints the glass light at 0.1 and night dark at 0.3; the glassTransform field is only
        // scratch space before the result is combined into the glass's own transform.
        val glassTransform = this.glass.requestColorTransform()
        if (context.weather.isDay) {
            ColorTransform.setTintLight(this.glassTransform, 0x8C7F41, 0.1f)
            ColorTransform.combine(this.glassTransform, this.lightTransform, glassTransform)
        } else {
            ColorTransform.setTintDark(this.glassTransform, 0x73898C, 0.3f)
            ColorTransform.combine(this.glassTransform, this.lightTransform, glassTransform)
        }
        this.glass.applyColorTransform()
    }

    override fun tick(timeMs: Long) {
        // Rotation accumulates with the distance travelled this frame; e.g. vx 0.05 over 20 ms
        // turns each wheel by -1 times scale2, and a missing wheel is skipped.
        val dx = -(train.vx * timeMs) * scale2
        wheel1?.let { it.rotation = it.rotation + dx }
        wheel2?.let { it.rotation = it.rotation + dx }
        super.tick(timeMs)
    }
}
