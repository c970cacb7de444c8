package valrilio

import android.view.KeyEvent
import rs.lib.mp.pixi.PixiKeyEvent

class KeyEventWrapper(private val nativeEvent: KeyEvent, timestamp: Long) :
    PixiKeyEvent(nativeEvent.action, nativeEvent.keyCode, timestamp) {
    /**
     * Reports the key's repeat count rather than its action code, which goes to the base
     * constructor.
     */
    override val action: Int get() {
        return nativeEvent.repeatCount
    }

    override val repeatCount: Int get() = nativeEvent.repeatCount

}
