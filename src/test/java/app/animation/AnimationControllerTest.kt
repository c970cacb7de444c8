package app.animation

import app.anim.ArmatureInstance
import display.AnimationData
import display.Armature
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.thread.ThreadControllerRegistry
import yo.activity.setUpMainThread

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class AnimationControllerTest {

    private fun animatorWith(name: String, duration: Int): AnimationController {
        val armature = Armature()
        armature.addAnimation(AnimationData().also {
            it.name = name
            it.duration = duration
        })
        return ArmatureInstance(armature).animator
    }

    @Test
    fun playOnceRunsTheClipThroughAndAClipOfZeroLengthPlays() {
        setUpMainThread()
        // Display objects are made on a thread that has a controller, as the GL thread has.
        ThreadControllerRegistry.registerController(ThreadControllerRegistry.mainThreadController, Thread.currentThread())
        val animator = animatorWith("drinkUp", 100)
        val state = animator.playOnce("drinkUp")
        assertTrue(animator.isPlaying())
        animator.advanceTime(150)
        assertTrue(state!!.isCompleted())
        assertFalse(animator.isPlaying())

        val pose = animatorWith("pose", 0)
        assertNotNull(pose.play("pose"))
        pose.advanceTime(16)
    }
}
