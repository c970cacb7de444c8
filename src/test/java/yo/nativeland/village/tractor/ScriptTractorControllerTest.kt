/*
 * Builds a winter village landscape with Spine actors whose skeletons are not loaded, and checks
 * that the tractor script's special event sets the grandma bench's head target to the tractor and
 * that cancelling the script clears it. The bench is linked to the tractor here just by
 * subscribing it to the appear and disappear effects of the life part's effect manager, and the
 * head target is read by reflection.
 */
package yo.nativeland.village.tractor

import android.opengl.GLSurfaceView
import androidx.test.core.app.ApplicationProvider
import app.landscape4.VillageLifePart
import app.landscape4.WinterLandscape
import app.render.AndroidPixiRenderer
import app.spine.SpineActor
import grandma.GrandmaBench
import grandma.MoodActor
import landscape2.LandscapeView3
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.wallpaper.PixiRendererFactory

@RunWith(RobolectricTestRunner::class)
class ScriptTractorControllerTest {

    @Test
    fun theTractorsDriveTurnsTheHeadOfGrandmaOnHerBench() {
        // The renderer is used only to build the SpineObject instances; nothing is drawn.
        val renderer = AndroidPixiRenderer("app", GLSurfaceView(ApplicationProvider.getApplicationContext()), PixiRendererFactory())
        val landscape = WinterLandscape()
        landscape.life = VillageLifePart(landscape, "life")
        val view = LandscapeView3(landscape, LandscapeViewInfo(LandscapeInfo("village")))
        // Skeletons that are not loaded: the Spine natives are not here.
        fun actor(name: String) = SpineActor(view, SpineObject(renderer)).also { it.name = name }
        landscape.life.grandpaActor = actor("grandpa")
        val grandma = actor("grandma")
        val bench = GrandmaBench(MoodActor(grandma), grandma, 0)
        // The bench scene's own subscriptions, as its run() makes them once she sits.
        landscape.life.effectManager.subscribe("appear", bench)
        landscape.life.effectManager.subscribe("disappear", bench)
        val tractor = actor("tractor")
        val script = ScriptTractorController(tractor)
        script.start()

        // assertSame checks identity: the head target must be the tractor actor object itself.
        script.startSpecialEvent()
        assertSame(tractor, ReflectionHelpers.getField(bench, "headTarget"))
        script.cancel()
        // After cancel the same field reads null again.
        assertNull(ReflectionHelpers.getField(bench, "headTarget"))
    }
}
