/*
 * Unless the fragment is destroyed, selects a fixed location id and creates a moment afterwards
 * through the callback.
 */
package mirivo

internal class SelectLocationAction(private val fragment: PreviewFragment) : () -> Unit {

    override fun invoke() {
        if (fragment.isDestroyed) {
            return
        }
        val location = fragment.location
        location.select("2640729", LocationCallback2(fragment))
    }
}
