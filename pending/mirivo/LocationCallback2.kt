package mirivo

import rs.lib.mp.task.Task2

class LocationCallback2 internal constructor(my: PreviewFragment) : Task2 {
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
