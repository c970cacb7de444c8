/*
 * Tracks an enabled flag, off at start, and an active flag, on at start, and calls the subclass
 * hook only when a flag changes. reset calls onReset and leaves both flags as they are.
 */
package app.sound

abstract class SoundToggle(private val manager: MathUtils) {
    private var enabled = false
    private var active = true

    fun reset() {
        onReset()
    }

    fun isActive(): Boolean {
        return active
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    fun setActive(active: Boolean) {
        if (this.active != active) {
            this.active = active
            onActive(active)
        }
    }

    fun setEnabled(enabled: Boolean) {
        if (this.enabled != enabled) {
            this.enabled = enabled
            onEnabled(enabled)
        }
    }

    abstract fun onReset()

    abstract fun onActive(active: Boolean)

    abstract fun onEnabled(enabled: Boolean)
}
