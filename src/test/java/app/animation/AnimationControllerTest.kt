/*
 * Tests the animator of an ArmatureInstance. A clip played once completes after enough time and
 * leaves the animator idle, and a zero-length clip can be played and advanced. A loopComplete
 * listener that removes itself during dispatch does not keep the other listeners from hearing that
 * loop or the next. Each test sets up the main thread and registers its controller on the current
 * thread before it builds an armature.
 */
package app.animation

import app.anim.ArmatureInstance
import display.AnimationData
import display.Armature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.thread.ThreadControllerRegistry
import yo.activity.setUpMainThread

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class AnimationControllerTest {

    /**
     * Wraps an armature holding one clip of the given name and duration in a fresh
     * ArmatureInstance and returns that instance's animator.
     */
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
        // 150 is past the clip's duration of 100, so the play-once state must be complete and the
        // animator no longer playing.
        animator.advanceTime(150)
        assertTrue(state!!.isCompleted())
        assertFalse(animator.isPlaying())

        // With a duration of 0, play must still return a state, and advancing that empty clip by
        // 16 must not throw.
        val pose = animatorWith("pose", 0)
        assertNotNull(pose.play("pose"))
        pose.advanceTime(16)
    }

    /**
     * A walk that ends as its walk loop completes stops listening there (as Walker.doFinish does);
     * the other listeners of the armature still hear that loop and the next.
     */
    @Test
    fun aListenerThatStopsListeningAsTheLoopCompletesLeavesTheOthersHearingIt() {
        setUpMainThread()
        ThreadControllerRegistry.registerController(ThreadControllerRegistry.mainThreadController, Thread.currentThread())
        val armature = ArmatureInstance(Armature().also { a -> a.addAnimation(AnimationData().also { it.name = "walk"; it.duration = 100 }) })
        val heard = ArrayList<String>()
        lateinit var walker: ObjectEventListener<Event>
        // lateinit lets the lambda name the listener it is stored in, so the walker can remove
        // itself from inside its own callback.
        walker = ObjectEventListener { heard.add("walker"); armature.removeEventListener("loopComplete", walker) }
        armature.addEventListener("loopComplete", walker)
        armature.addEventListener("loopComplete", ObjectEventListener { heard.add("other") })
        armature.animator.play("walk")
        var steps = 0
        // The loop allows at most five steps of 0.15, so a loop end that never comes fails the
        // assertion instead of hanging the test.
        while ("walker" !in heard && steps++ < 5) armature.advanceTime(0.15f)
        assertEquals(listOf("walker", "other"), heard)
        // The test expects this step to end the next loop, which only "other" still hears.
        armature.advanceTime(0.15f)
        assertEquals(listOf("walker", "other", "other"), heard)
    }
}
