/*
 * Extends MathUtils with the assets path and keeps the platform AudioManager, fetched once from
 * the given context at construction.
 */
package f5

import android.content.Context
import android.media.AudioManager
import app.sound.MathUtils

class AndroidSoundManager(context: Context, assetsPath: String) : MathUtils(assetsPath) {
    var audioManager: AudioManager
        private set

    init {
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
}
