/*
 * Builds a winter village landscape with grandpa, pig and bench actors whose Spine skeletons are
 * never loaded. It then drives GrandpaCoffee from its ACTION state straight into onIdle with
 * raining set. The state value must stay ACTION while the queued command states run GETUP, a path
 * to a node, 18, 500 and finish, so grandpa rises before he walks. raining and onIdle are reached
 * by name through ReflectionHelpers, so renaming either breaks the test at run time, not at
 * compile time.
 */
package app.grandpa

import android.opengl.GLSurfaceView
import androidx.test.core.app.ApplicationProvider
import app.landscape4.CharacterWalker
import app.landscape4.VillageLifePart
import app.landscape4.WinterLandscape
import app.mood.WeatherMood
import app.render.AndroidPixiRenderer
import app.spine.SpineActor
import app.village2.ActorOffsetHelper
import landscape2.LandscapeView3
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.thread.ThreadControllerRegistry
import yo.activity.setUpMainThread
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.wallpaper.PixiRendererFactory

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class GrandpaCoffeeTest {

    @Test
    fun inTheRainGrandpaGetsUpBeforeHeWalksOff() {
        setUpMainThread()
        // Display objects are made on a thread that has a controller, as the GL thread has.
        ThreadControllerRegistry.registerController(ThreadControllerRegistry.mainThreadController, Thread.currentThread())
        // The renderer only serves to build SpineObjects, and no surface is created for the
        // GLSurfaceView in this test.
        val renderer = AndroidPixiRenderer("app", GLSurfaceView(ApplicationProvider.getApplicationContext()), PixiRendererFactory())
        val landscape = WinterLandscape()
        landscape.life = VillageLifePart(landscape, "life")
        val view = LandscapeView3(landscape, LandscapeViewInfo(LandscapeInfo("village")))
        // Skeletons that are not loaded: the Spine natives are not here.
        fun actor(name: String) = SpineActor(view, SpineObject(renderer)).also { it.name = name }
        val grandpa = actor("grandpa")
        landscape.life.grandpaActor = grandpa
        landscape.life.pigActor = actor("pig")
        landscape.life.benchController = ActorOffsetHelper(view)
        val coffee = GrandpaCoffee(AnimalActor(grandpa), grandpa, WeatherMood(view))
        // Sitting on the bench with the coffee when the rain comes.
        coffee.setStateValue(GrandpaCoffee.ACTION)
        // The field is set by its name through reflection, as the test has no other way to make it
        // rain.
        ReflectionHelpers.setField(coffee, "raining", true)
        ReflectionHelpers.callInstanceMethod<Any>(coffee, "onIdle")

        assertEquals(GrandpaCoffee.ACTION, coffee.stateValue)
        // Only the state of each queued command is compared, in order.
        assertEquals(
            listOf(GrandpaCoffee.GETUP, CharacterWalker.STATE_PATH_TO_NODE, 18, 500, CharacterWalker.STATE_FINISH),
            coffee.commands.map { it.state },
        )
    }
}
