/*
 * Immutable showcase row with a text timestamp, a group count, a first-load flag held as Long and
 * a version-check time. serverJson is the only nullable field, and toString prints it as null when
 * absent.
 */
package app.model

public data class LandscapeShowcase (
    public val id: Long,
    public val timestamp: String,
    public val groupCount: Long,
    public val isFirstLoad: Long,
    public val versionCheckTimestamp: Long,
    public val serverJson: String?
) {
    public override fun toString (): String = ("\n  |Landscape_showcase [\n  |  id: " + id + "\n  |  timestamp: " + timestamp + "\n  |  group_count: " + groupCount + "\n  |  is_first_load: " + isFirstLoad + "\n  |  version_check_timestamp: " + versionCheckTimestamp + "\n  |  server_json: " + serverJson + "\n  |]\n  ").trimMargin()
}
