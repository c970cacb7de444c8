/*
 * Wraps a path as a ResourceLocator; toString returns the path unchanged.
 */
package app.flags

class PathLocator(val path: String) : ResourceLocator() {

    override fun toString(): String {
        return path
    }
}
