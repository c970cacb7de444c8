/*
 * Immutable row holding an id and its JSON text, printed by toString as an indented block.
 */
package app.model

public data class JsonMap (
    public val id: String,
    public val json: String
) {
    public override fun toString (): String = ("\n  |Json_map [\n  |  id: " + id + "\n  |  json: " + json + "\n  |]\n  ").trimMargin()
}
