/*
 * Checks that a part's parent scale comes from the nearest ancestor that set one. A grandchild
 * under a child with no scale takes the group's 1200, and then takes 600 when the group's scale is
 * changed after the tree is built.
 */
package landscape2

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.thread.ThreadControllerRegistry
import yo.activity.setUpMainThread

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class LandscapePartScaleTest {

    /**
     * Gives the test access to resolveParentScale; null is passed as the second constructor
     * argument.
     */
    private class Part(landscape: Landscape) : LandscapePart(landscape, null) {
        fun inheritedScale() = resolveParentScale()
    }

    @Test
    fun aGrandchildTakesAnAncestorsNewScaleThroughAChildWithNoScaleOfItsOwn() {
        setUpMainThread()
        // Display objects are made on a thread that has a controller, as the GL thread has.
        ThreadControllerRegistry.registerController(ThreadControllerRegistry.mainThreadController, Thread.currentThread())
        val landscape = object : Landscape() {
            override fun doInit() {}
        }
        val group = Part(landscape)
        val child = Part(landscape)
        val grandchild = Part(landscape)
        // The group's scale is set before the group joins the landscape, and the child sets none,
        // so the grandchild must look past its own parent.
        group.setScale4(1200f)
        landscape.rootPart.addChild2(group)
        group.addChild2(child)
        child.addChild2(grandchild)
        assertEquals(1200f, grandchild.inheritedScale(), 0f)

        // The change comes after the first lookup, so a value kept from that lookup would fail
        // here.
        group.setScale4(600f)
        assertEquals(600f, grandchild.inheritedScale(), 0f)
    }
}
