package sound.ambient

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import app.core.Log2

/**
 * Plays one ringtone at a time on the alarm stream, for the ringtone picker to let the user hear
 * the sound before choosing it. Playing another sound stops the one before it.
 */
class PreviewPlayer(private val context: Context) {
    private var player: MediaPlayer? = null

    /** Returns false when [uri] cannot be opened or prepared; nothing then plays. */
    fun play(uri: Uri): Boolean {
        stop()
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        try {
            mediaPlayer.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            mediaPlayer.setDataSource(context, uri)
            mediaPlayer.isLooping = true
            mediaPlayer.prepare()
            mediaPlayer.start()
        } catch (e: Exception) {
            Log2.w(TAG, "play failed: " + uri + ", " + e.message)
            stop()
            return false
        }
        return true
    }

    fun stop() {
        val mediaPlayer = player ?: return
        player = null
        try {
            mediaPlayer.stop()
        } catch (e: IllegalStateException) {
            // Never started: there is nothing to stop, only to release.
        }
        mediaPlayer.release()
    }

    fun release() {
        stop()
    }

    companion object {
        private const val TAG = "PreviewPlayer"
    }
}
