package app.storage

/**
 * Grants every permission. isAllowed always returns true, isDenied always false, and its tokens
 * verify any set of permissions.
 */
class AllowAllStoragePolicy : PermissionPolicy() {
    override fun isAllowed(permission: Permission): Boolean {
        return true
    }

    override fun isDenied(permission: Permission): Boolean {
        return false
    }

    override fun createToken(): PermissionToken {
        return AllowAllAccessToken()
    }

    class AllowAllAccessToken : PermissionToken() {
        override fun verify(perms: IntArray): Boolean {
            return true
        }
    }
}
