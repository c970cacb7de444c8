/*
 * Wraps a key event and its time so TvFragment handles it later as an Action.
 */
package yo.tv

import android.view.KeyEvent
import app.core.Action


class DelayedKeyEvent internal constructor(
    private val fragment: TvFragment,
    private val event: KeyEvent,
    private val time: Long,
) : Action {
    override fun run() {
        fragment.handleKeyEvent(event, time)
    }
}
