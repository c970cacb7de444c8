package app.storage

/**
 * Grants every permission. isGranted always returns true, shouldShowRationale always false, and its tokens
 * verify any set of permissions.
 */
class AllowAllStoragePolicy : PermissionPolicy() {
    override fun isGranted(permission: Permission): Boolean {
        return true
    }

    override fun shouldShowRationale(permission: Permission): Boolean {
        return false
    }

    override fun createResultChecker(): PermissionToken {
        return AllowAllAccessToken()
    }

    class AllowAllAccessToken : PermissionToken() {
        override fun isGrantedResult(perms: IntArray): Boolean {
            return true
        }
    }
}
