/*
 * Holds a category id, an x position and layout flags; toString omits highlighted.
 */
package app.pritavan

class ItemPlacement(var categoryId: String, var positionX: Int) {
    var vertical: Boolean = true
    var middle: Boolean = false
    var highlighted = false

    override fun toString(): String {
        return "cat=$categoryId, x=$positionX, vertical=$vertical, middle=$middle"
    }

}
