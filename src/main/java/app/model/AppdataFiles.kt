/*
 * Immutable row pairing a file path with its expiration text, which toString prints as an indented
 * block through trimMargin.
 */
package app.model

public data class AppdataFiles (
    public val filePath: String,
    public val expirationGmt: String
) {
    public override fun toString (): String = ("\n  |Appdata_files [\n  |  file_path: " + filePath + "\n  |  expiration_gmt: " + expirationGmt + "\n  |]\n  ").trimMargin()
}
