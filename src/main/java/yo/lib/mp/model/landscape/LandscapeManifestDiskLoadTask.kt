/*
 * Reads a landscape manifest from a directory or zip archive reached by a content URI, an asset
 * path or a file/document URL, and parses it as JSON into a sealed LandscapeManifest. doRun picks
 * the source by URL prefix and collects the manifest text. A missing local file leaves the text
 * null, so the shared null check reports it with errorCode "fileNotFound". Every failure ends in
 * errorFinish with an RsError. On success the manifest is kept in result and read through
 * getResult.
 */
package yo.lib.mp.model.landscape

import app.core.Clock
import app.core.Log2
import i18n.Strings
import rs.lib.mp.RsError
import rs.lib.mp.file.FileIo
import rs.lib.mp.file.FsFile
import rs.lib.mp.file.ZipExtractor
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.CoroutineTask
import yo.lib.mp.model.storage.UrlContent

class LandscapeManifestDiskLoadTask(val parentUrl: String) : CoroutineTask(Clock.backgroundDispatcher()) {
    /**
     * Set only when parsing succeeds; it stays null after any failure reported through
     * errorFinish.
     */
    private var result: LandscapeManifest? = null

    override fun doRun() {
        Log2.info("LandscapeManifestDiskLoadTask.doStart(), url=" + parentUrl)
        // Both schemes reach FsFile with the whole URL, scheme prefix included.
        val isFileLocal = parentUrl.startsWith("file://") || parentUrl.startsWith("document://")
        val isContentUri = parentUrl.startsWith("content://")
        val isAssets = parentUrl.startsWith("assets://")
        var text: String? = null
        var errorCode: String? = null
        var errorDetail: String? = null
        // A content URI naming a directory has the manifest read by name inside it; any other
        // content URI is opened as a zip archive.
        if (isContentUri) {
            if (UrlContent.isDirectory(parentUrl)) {
                val response = UrlContent.loadTextFileAtContentUrl(parentUrl, LandscapeInfo.MANIFEST_FILE_NAME)
                text = response.text
                if (response.error != null) {
                    Log2.warning("LandscapeManifestDiskLoadTask, UrlContent.loadTextFileAtContentUrl error: ${response.error}")
                    errorFinish(response.error!!)
                    return
                }
            } else {
                val zipResponse = ZipExtractor.readEntryFromUri(parentUrl, LandscapeInfo.MANIFEST_FILE_NAME)
                if (zipResponse.error != null) {
                    Log2.warning("LandscapeManifestDiskLoadTask, Zip.loadTextFileAtContentUrl error")
                    errorFinish(zipResponse.error!!)
                    return
                }
                text = zipResponse.text
            }
        } else if (isAssets) {
            text = FileIo.readText("$parentUrl/${LandscapeInfo.MANIFEST_FILE_NAME}")
        } else if (!isFileLocal) {
            val error = RsError(
                "error", """
                 Unexpected scheme
                 url: "$parentUrl"
                 """.trimIndent()
            )
            Log2.warning("LandscapeManifestDiskLoadTask, unexpected scheme error")
            errorFinish(error)
            return
        } else {
            val parentFile = FsFile(parentUrl)
            if (parentFile.isDirectory()) {
                val file = FsFile(parentUrl, LandscapeInfo.MANIFEST_FILE_NAME)
                if (!file.exists()) {
                    // These two values are set only on this path, so every other null text is
                    // reported with code "error".
                    errorCode = "fileNotFound"
                    errorDetail = "File not found, path=" + file.getPath()
                    text = null
                } else {
                    text = FileIo.readText(file.getPath())
                }
            } else {
                // A local path that is not a directory is treated as a zip archive containing the
                // manifest.
                val zipResponse = ZipExtractor.readEntryFromFile(parentFile, LandscapeInfo.MANIFEST_FILE_NAME)
                if (zipResponse.error != null) {
                    Log2.warning("LandscapeManifestDiskLoadTask, Zip.loadTextFile(file, LandscapeInfo.MANIFEST_FILE_NAME) error")
                    errorFinish(zipResponse.error!!)
                    return
                }
                text = zipResponse.text
            }
        }
        if (text == null) {
            Log2.warning("LandscapeManifestDiskLoadTask, text is null error")
            // With no errorCode set, the code falls back to "error", and a null errorDetail shows
            // up as "text is null, null" in internalDetails.
            val error = RsError(errorCode ?: "error", Strings.localize("Error"))
            error.internalDetails = "text is null, $errorDetail"
            errorFinish(error)
            return
        }
        try {
            result = readJson(text)
            // parseObjectSafe returns null for text that does not parse, which is reported without
            // deleting anything; JSON that is not an object throws IllegalArgumentException.
            if (result == null) {
                Log2.warning("LandscapeManifestDiskLoadTask, Manifest JSON error")
                errorFinish(RsError("error", "Manifest JSON error"))
            }
        } catch (e: IllegalArgumentException) {
            // A broken manifest in a local directory is deleted; every source reports the error
            if (isFileLocal) {
                // Only a manifest inside a local directory can be deleted; zip archives, assets
                // and content URIs are left as they are.
                val parentFile = FsFile(parentUrl)
                if (parentFile.isDirectory()) {
                    val badFile = FsFile(parentFile.getPath(), LandscapeInfo.MANIFEST_FILE_NAME)
                    if (badFile.exists()) {
                        Log2.debug("LandscapeManifestDiskLoadTask", "delete badFile: " + badFile.getPath())
                        badFile.delete()
                    }
                }
            }
            Log2.warning("LandscapeManifestDiskLoadTask, Manifest JSON error 2")
            val error = RsError("error", "Manifest JSON error: ${e.message}")
            // Gives the user a link to an external JSON checker alongside the parse message.
            error.setLink("Verify Manifest text", "https://jsonformatter.curiousconcept.com")
            error.internalDetails = e.message + ", url=" + parentUrl
            errorFinish(error)
        }
    }

    /**
     * Returns null when the text is not parseable JSON. Otherwise it fills a new manifest and
     * seals it only after readJson has populated it.
     */
    private fun readJson(json: String): LandscapeManifest? {
        val o = JsonUtils.parseObjectSafe(json) ?: return null
        val result = LandscapeManifest()
        result.readJson(o)
        result.seal()
        return result
    }

    /**
     * Null until doRun has parsed a manifest, and after any failure.
     */
    fun getResult(): LandscapeManifest? {
        return result
    }
}
