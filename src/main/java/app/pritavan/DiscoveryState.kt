package app.pritavan

/**
 * The hint that introduces the organizer's gallery and camera buttons: shown while isVisible.
 */
class DiscoveryState(var isVisible: Boolean) {
    override fun toString(): String = "DiscoveryState: visible=$isVisible"
}
