/*
 * Builds a VillageHousePart over a container holding day and night back doors and a tv screen. It
 * attaches a VillageHouseRoom to a SceneLayer, then prepares, finishes and prepares the room
 * again. Forcing the room's light on and updating it must still make door_back_night visible. So
 * the part keeps following the light after being detached and attached again.
 */
package app.village.house

import color.ColorTransform
import house.room.SceneLayer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.thread.ThreadControllerRegistry
import yo.activity.setUpMainThread

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class VillageHouseRoomTest {

    private fun container(name: String) = DisplayObjectContainer().also { it.name = name }

    @Test
    fun aRoomDetachedAndAttachedAgainStillFollowsItsLight() {
        setUpMainThread()
        // Display objects are made on a thread that has a controller, as the GL thread has.
        ThreadControllerRegistry.registerController(ThreadControllerRegistry.mainThreadController, Thread.currentThread())
        val house = VillageHousePart(1f)
        val content = DisplayObjectContainer()
        content.addChild(container("door_back_day"))
        content.addChild(container("door_back_night"))
        content.addChild(container("tv_screen"))
        house.setContainer(content)
        val room = SceneLayer(house, 1)
        val part = VillageHouseRoom(room)
        room.attachPart(part)
        // The colours are applied once, before the first prepareChildren.
        part.item.applyColors(ColorTransform.create(), ColorTransform.create())
        room.prepareChildren()
        // finishChildren followed by another prepareChildren stands for the room being detached
        // and attached again.
        room.finishChildren()
        room.prepareChildren()
        room.light.forced = true
        room.light.update()
        assertTrue(content.getChildByName("door_back_night").isVisible)
    }
}
