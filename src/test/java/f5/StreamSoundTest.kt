package f5

import android.os.Looper
import app.sound.SoundPoolFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class StreamSoundTest {

    /**
     * A landscape's one-off sound (e.g. the sinking submarine) is made by SoundPoolFactory and played
     * at once: it starts when its MediaPlayer reports prepared. Its pan runs from -1 at the left
     * screen edge to 1 at the right (LandingPlane.onTimer), so a sound panned to -1 is louder on the left.
     */
    @Test
    fun aStreamedSoundStartsOnceItsPlayerIsPrepared() {
        val path = "/sdcard/ys_sinking.ogg"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(2000, 0))
        var player: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        val sound = SoundPoolFactory.createSound(AndroidSoundManager(RuntimeEnvironment.getApplication(), "sound"), path)

        sound.play()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(sound.isPlaying)
        assertEquals(2f, sound.getDuration(), 0f)

        sound.setPan(-1f)
        val shadow = checkNotNull(player)
        assertTrue("left=${shadow.leftVolume}, right=${shadow.rightVolume}", shadow.leftVolume > shadow.rightVolume)
    }
}
