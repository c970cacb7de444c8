package viewmodel

import app.storage.PermissionCallback

/** A permission request that a screen hands to its host: what to ask for and who hears the result. */
class PermissionDialogState(
    val permissions: Array<String>,
    val callback: PermissionCallback
)
