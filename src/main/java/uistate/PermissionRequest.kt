package uistate

import app.storage.Permission
import app.storage.PermissionCallback

/** A request for permissions that a view model hands to its screen, with the request code and what to run on the result. */
class PermissionRequest(@JvmField val permissions: Array<Permission>) {
    @JvmField
    var requestCode: Int = 0

    /** Shown when the permission is refused. */
    @JvmField
    var message: String? = null

    /** Whether the message is shown to the user before the permission is asked for. */
    @JvmField
    var showExplanation = false

    @JvmField
    var callback: PermissionCallback? = null

    fun copy(): PermissionRequest {
        val copy = PermissionRequest(permissions)
        copy.requestCode = requestCode
        copy.message = message
        copy.showExplanation = showExplanation
        copy.callback = callback
        return copy
    }
}
