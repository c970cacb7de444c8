/*
 * Pairs a download url with a target directory, both fixed at construction.
 */
package rs.lib.mp.file

class DownloadRequest(
    val url: String,
    val dir: FsFile
)
