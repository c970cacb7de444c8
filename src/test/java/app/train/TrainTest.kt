package app.train

import app.landscape4.WinterLandscape
import landscape2.LandscapeView3
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.thread.ThreadControllerRegistry
import yo.activity.setUpMainThread
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeViewInfo

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class TrainTest {

    @Test
    fun aStopForEndsWhileTheTrainMoves() {
        setUpMainThread()
        // Display objects are made on a thread that has a controller, as the GL thread has.
        ThreadControllerRegistry.registerController(ThreadControllerRegistry.mainThreadController, Thread.currentThread())
        val view = LandscapeView3(WinterLandscape(), LandscapeViewInfo(LandscapeInfo("train")))
        val train = Train(view, "passenger")
        // As a tap on a halted train does: it starts and stands for a while.
        train.start()
        train.stopFor(500L)
        assertTrue(train.isStationary())
        train.tick(600L)
        assertFalse(train.isStationary())
    }
}
