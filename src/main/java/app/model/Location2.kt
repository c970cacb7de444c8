/*
 * Immutable pair of a location id and its JSON text, whose toString labels the block Location.
 */
package app.model

public data class Location2 (
    public val locationId: String,
    public val json: String
) {
    public override fun toString (): String = ("\n  |Location [\n  |  locationId: " + locationId + "\n  |  json: " + json + "\n  |]\n  ").trimMargin()
}
