package mirivo

class LocationCallback2 internal constructor(my: PreviewFragment) : Runnable {
    val my: PreviewFragment

    init {
        this.my = my
    }

    override fun run() {
        // A location result may arrive after the fragment is destroyed; in that case no moment is
        // created.
        if (my.isDestroyed) {
            return
        }
        my.createMoment()
    }
}
