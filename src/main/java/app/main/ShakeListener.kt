/*
 * Logs each shake event it receives and does nothing else with it.
 */
package app.main

import app.core.Log2
import rs.lib.mp.event.ObjectEventListener

class ShakeListener internal constructor() : ObjectEventListener<Any?> {
    override fun onEvent(event: Any?) {
        Log2.logInfo("onShake()")
    }
}
