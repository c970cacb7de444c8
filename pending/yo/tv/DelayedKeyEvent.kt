package yo.tv

import android.view.KeyEvent


/**
 * Replays a key event on the fragment with the timestamp captured at scheduling time.
 */
class DelayedKeyEvent internal constructor(
    private val fragment: TvFragment,
    private val event: KeyEvent,
    private val time: Long,
) : Runnable {
    override fun run() {
        fragment.handleKeyEvent(event, time)
    }
}
