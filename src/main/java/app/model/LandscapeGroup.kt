/*
 * Immutable row linking a group id to a showcase id, with required server and local JSON text.
 * toString prints every column under its snake_case name.
 */
package app.model

public data class LandscapeGroup (
    public val id: Long,
    public val groupId: Long,
    public val showcaseId: Long,
    public val serverJson: String,
    public val localJson: String
) {
    public override fun toString (): String = ("\n  |Landscape_group [\n  |  id: " + id + "\n  |  group_id: " + groupId + "\n  |  showcase_id: " + showcaseId + "\n  |  server_json: " + serverJson + "\n  |  local_json: " + localJson + "\n  |]\n  ").trimMargin()
}
