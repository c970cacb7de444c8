/*
 * A LandscapeItem in category "near", untitled and lockable, with a featured flag.
 */
package app.pritavan

class NearLandscapeViewItem(id: String) : LandscapeItem("near", id) {
    var isFeatured = false

    init {
        showTitle = false
        isLockable = true
    }
}
