/*
 * Lazily builds a lookup of the wrapped object's direct children by name, and serves and clears
 * that lookup.
 */
package app.function

class FbChildIndex(private var fbDob: FbDob) {
    // Children without a texture, keyed by name
    private val children = lazy<HashMap<String, FbDob?>> {
        val map = HashMap<String, FbDob?>()
        for (i in 0 until getDob().getChildCount()) {
            val child = checkNotNull(getDob().getChild(i))
            if (child.getTexture() == null) {
                map[checkNotNull(child.getName())] = child
            }
        }
        map
    }

    private fun getChildren(): HashMap<String, FbDob?> {
        return children.value
    }

    /**
     * Empties the cached map; it is never rebuilt, so later getChild calls return null.
     */
    fun clear2() {
        getChildren().clear()
    }

    fun getChild(name: String): FbDob? {
        return getChildren()[name]
    }

    fun getDob(): FbDob {
        return fbDob
    }
}
