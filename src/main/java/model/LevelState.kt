/*
 * Mutable level with visibility and pinned flags; isLevelZero is recomputed on every read.
 */
package model

class LevelState(var level: Int, var visible: Boolean = true) {
    var pinned: Boolean = false
    val isLevelZero get() = level == 0
}
