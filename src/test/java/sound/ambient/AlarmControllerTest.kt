/*
 * Calls AlarmController's private startSound through reflection with an alarm whose ringtone file
 * does not exist. It then checks that the controller's ambientSounds ends up enabled, so a sound
 * still plays.
 */
package sound.ambient

import alarms.AlarmRepository
import android.content.Context
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AlarmControllerTest {
    /** An alarm whose ringtone file was deleted rings with the app's own sound, not in silence. */
    @Test
    fun aRingtoneThatCannotBeOpenedFallsBackToTheAppsOwnSound() {
        val controller = AlarmController()
        val alarm = AlarmRepository(1, 7, 0, 0, ringtone = "file:///sdcard/deleted.ogg")
        // startSound is private, so it is made accessible and invoked with the application
        // context.
        AlarmController::class.java.getDeclaredMethod("startSound", Context::class.java, AlarmRepository::class.java)
            .apply { isAccessible = true }.invoke(controller, RuntimeEnvironment.getApplication(), alarm)
        // ambientSounds is also private and read by reflection; a null value fails the assertion
        // below.
        val sounds = AlarmController::class.java.getDeclaredField("ambientSounds").apply { isAccessible = true }.get(controller) as AmbientSounds?
        assertTrue(sounds?.enabled == true)
        // Stops the sound so it does not keep playing past the test.
        sounds!!.stop()
    }
}
