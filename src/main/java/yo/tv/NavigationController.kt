package yo.tv

/**
 * What the location navigation asks of the TV screen: show the selected location, the store-shots
 * run, and the location last chosen in the list.
 */
class NavigationController internal constructor(private val host: NavigationHost) {
    val screen = Screen()
    val locationSelection = LocationSelection()

    inner class Screen {
        val storeShots = StoreShots()

        /**
         * Shows the location manager's selected location in the TV window. With immediate false the
         * window is refreshed on the main thread's next turn, after the caller's apply has settled.
         */
        fun refresh(immediate: Boolean) {
            val view = host.view
            if (immediate || view == null) {
                host.content?.refreshLocation()
            } else {
                view.post { host.content?.refreshLocation() }
            }
        }
    }

    /** Store screenshots: the navigation closes so the window is shown alone. */
    inner class StoreShots {
        var isRunning = false
            private set

        fun start() {
            isRunning = true
            host.closeNavigation()
            screen.refresh(true)
        }
    }

    class LocationSelection {
        var locationId: String? = null
            private set
        var isFixedHome = false
            private set

        fun select(locationId: String, fixedHome: Boolean) {
            this.locationId = locationId
            this.isFixedHome = fixedHome
        }
    }
}
