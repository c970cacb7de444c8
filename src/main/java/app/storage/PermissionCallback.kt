package app.storage

/** Receives the outcome of a permission request: one grant result per permission asked for. */
abstract class PermissionCallback {
    abstract fun onResult(grantResults: IntArray)
}
