/*
 * Counts down duration from onStart by each onTick delta and calls finish once the count drops
 * below zero; a value of -1 means idle.
 */
package app.config.flags

import app.man.script.Man
import app.man.script.ManScript

class IdleTimer(man: Man) : ManScript(man) {
    var duration = 10000L

    private var remaining = -1L

    override fun onStart() {
        remaining = duration
    }

    override fun onTick(dt: Long) {
        if (remaining == -1L) return

        remaining -= dt
        if (remaining < 0L) {
            remaining = -1L
            finish()
        }
    }
}
