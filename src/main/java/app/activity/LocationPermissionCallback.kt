package app.activity

import app.storage.PermissionCallback

/** A location permission callback that is told, before onResult, whether every permission was granted. */
abstract class LocationPermissionCallback : PermissionCallback() {
    private var granted = false

    fun setGranted(value: Boolean) {
        granted = value
    }

    fun isGranted(): Boolean = granted
}
