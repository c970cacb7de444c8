package yo.tv

import android.view.KeyEvent
import rs.lib.mp.task.Task2

/**
 * Replays a key event on the fragment with the timestamp captured at scheduling time.
 */
class DelayedKeyEvent internal constructor(
    private val fragment: TvFragment,
    private val event: KeyEvent,
    private val time: Long,
) : Task2 {
    override fun run() {
        fragment.handleKeyEvent(event, time)
    }
}
