package appupdate

/**
 * What the app store says about an update of the app: its availability, the install status of
 * one under way, and which update types (flexible, immediate) it allows.
 */
interface UpdateInfo {
    fun installStatus(): Int

    fun isUpdateTypeAllowed(updateType: Int): Boolean

    fun updateAvailability(): Int
}
