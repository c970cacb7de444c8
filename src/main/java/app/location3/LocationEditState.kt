/*
 * Holds a location id and two change flags; toString prints them as id, homeChanged and renamed,
 * in that order.
 */
package app.location3

/**
 * Tracks what changed while editing a location
 */
class LocationEditState {
    var id = ""
    var isHomeChanged = false
    var isRenamed = false

    override fun toString(): String {
        val builder = StringBuilder()
        builder.append("id=${this.id}")
        builder.append(", homeChanged=${this.isHomeChanged}")
        builder.append(", renamed=${this.isRenamed}")
        return builder.toString()
    }
}
