/*
 * Carries what the landscape editor returned: whether to reload, and the id and name of the
 * landscape, if any; equality and hashing use all three fields.
 */
package app.pritavan

class LandscapeEditorResult(
    var reloadLandscape: Boolean,
    var landscapeId: String? = null,
    var name: String? = null
) {
    /** A landscape came out of the editor. */
    val isSuccess: Boolean
        get() = landscapeId != null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LandscapeEditorResult) return false
        if (reloadLandscape != other.reloadLandscape) return false
        if (landscapeId != other.landscapeId) return false
        if (name != other.name) return false
        return true
    }

    override fun hashCode(): Int {
        // Combines fields with the usual multiplier 31; a null id or name adds 0, so (false, null,
        // null) hashes to false.hashCode().
        var result = reloadLandscape.hashCode()
        result = 31 * result + (landscapeId?.hashCode() ?: 0)
        result = 31 * result + (name?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "LandscapeEditorResult(reloadLandscape=$reloadLandscape, landscapeId=$landscapeId, name=$name)"
    }
}
