package mirivo

internal class SelectLocationAction(private val my: PreviewFragment) : () -> Unit {

    override fun invoke() {
        // Skips selection once the fragment is destroyed, so no callback is queued.
        if (my.isDestroyed) {
            return
        }
        val location = my.location
        location.select("2640729", LocationCallback2(my))
    }
}
