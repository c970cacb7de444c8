/*
 * Runnable that asks the fragment to create a moment, unless the fragment is already destroyed.
 */
package mirivo

class LocationCallback2 internal constructor(fragment: PreviewFragment) : Runnable {
    val fragment: PreviewFragment

    init {
        this.fragment = fragment
    }

    override fun run() {
        if (fragment.isDestroyed) {
            return
        }
        fragment.createMoment()
    }
}
