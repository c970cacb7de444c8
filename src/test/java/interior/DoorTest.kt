/*
 * Builds a Door in a room of a HouseScene whose bare Landscape holds hand-made door clips, then
 * drives it in two ways. In the first, onPrepare, onFinish and onPrepare again must still leave
 * the front clip opening the door on a tap's two events. In the second, opening the door while its
 * room is active must swing the front door animation to 180 degrees once the main looper has run.
 * Taps are PixiEvents with one pointer at the origin.
 */
package interior

import android.os.Looper
import house.room.HouseScene
import house.room.SceneLayer
import java.time.Duration
import landscape2.Landscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.thread.ThreadControllerRegistry
import yo.activity.setUpMainThread

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class DoorTest {

    /**
     * Makes a container with the given name and adds the given children in order.
     */
    private fun container(name: String, vararg children: DisplayObjectContainer) =
        DisplayObjectContainer().also { c -> c.name = name; children.forEach { c.addChild(it) } }

    /**
     * A motion event with one pointer at 0,0. The tests fire action 0 and then action 1 as one
     * tap.
     */
    private fun tap(action: Int) = object : PixiEvent(action, 0f, 0f, 0L) {
        override fun getPointerId2(index: Int) = 0
        override val pointerCount2 = 1
        override fun getPointerX(index: Int) = 0f
        override fun getPointerY(index: Int) = 0f
        override fun getPointerType(index: Int) = 0
        override val buttonState = 0
    }

    @Before
    fun setUp() {
        setUpMainThread()
        // Display objects are made on a thread that has a controller, as the GL thread has.
        ThreadControllerRegistry.registerController(ThreadControllerRegistry.mainThreadController, Thread.currentThread())
    }

    /** A door in a room of a house whose landscape holds the door clips, [day] the front one. */
    private fun doorWith(day: DisplayObjectContainer): Door {
        // doInit is empty, so the landscape loads nothing and its root part holds only the clips
        // added below.
        val landscape = object : Landscape() {
            override fun doInit() {}
        }
        val root = landscape.rootPart.getContainer()
        root.addChild(container("door", day))
        // The back clips are empty containers; only the front clip passed as [day] can hold
        // children.
        root.addChild(container("door_back"))
        root.addChild(container("door_back_night"))
        val house = HouseScene("house", 0f)
        house.landscape = landscape
        return Door(SceneLayer(house, 1))
    }

    @Test
    fun theFrontDoorAnswersTapsAgainAfterItIsFinishedAndPreparedAgain() {
        val day = container("door_day")
        val door = doorWith(day)
        // Prepare, finish, then prepare again: the tap below must still work after this second
        // prepare.
        door.onPrepare()
        door.onFinish()
        door.onPrepare()
        day.onMotion.fire(tap(0))
        // The tap's sound needs the landscape's context, which this test does not build.
        runCatching { day.onMotion.fire(tap(1)) }
        // runCatching keeps a failure in the tap's sound from ending the test before isOpen is
        // checked.
        assertTrue(door.isOpen)
    }

    @Test
    fun anOpeningDoorSwingsOpenWhileItsRoomIsActive() {
        // This time the front clip holds a child container named door.
        val door = doorWith(container("door_day", container("door")))
        door.onPrepare()
        door.setOpen(true)
        door.setActive(true)
        // One second of main-looper time lets the swing animation run before its angle is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // angle is read by reflection from the front door animation; 180 is the value expected
        // once the door is fully open.
        assertEquals(180f, ReflectionHelpers.getField<Float>(door.frontDoorAnimation, "angle"), 0f)
    }
}
