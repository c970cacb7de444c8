/*
 * Adapts an Android KeyEvent to PixiKeyEvent, reading the action and repeat count from the native
 * event when asked.
 */
package valrilio

import android.view.KeyEvent
import rs.lib.mp.pixi.PixiKeyEvent

class KeyEventWrapper(private val nativeEvent: KeyEvent, timestamp: Long) :
    PixiKeyEvent(nativeEvent.keyCode, nativeEvent.metaState, timestamp) {
    /**
     * Reports the key's action code (0 down, 1 up).
     */
    override val action: Int get() {
        return nativeEvent.action
    }

    /**
     * Zero for the first press.
     */
    override val repeatCount: Int get() = nativeEvent.repeatCount

}
