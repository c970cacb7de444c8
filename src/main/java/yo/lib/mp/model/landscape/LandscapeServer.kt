/*
 * Maps landscape ids to server URLs and local cache paths. A full id is a URL whose last path
 * segment is the short id. A short id resolves both to a directory under the app cache dir and to
 * file URLs under LANDSCAPE_BASE_URL. The host names are rebuilt from YoModel.rootDomain on every
 * access, and defaultParams must be assigned before addBaseParams runs.
 */
package yo.lib.mp.model.landscape

import rs.lib.mp.file.DownloadParams
import rs.lib.mp.file.FsFile
import rs.lib.mp.file.PathUtils
import rs.lib.mp.file.StoragePaths
import yo.lib.mp.model.YoModel

object LandscapeServer {
    lateinit var defaultParams: Map<String, String?>
    const val SCHEME = "http://"
    private const val THUMB_FILE_NAME = "thumb.jpg"
    private const val LOCAL_LANDSCAPE_ROOT_PATH = "landscape"

    @JvmStatic
    val cachePath: String
        get() = "${StoragePaths.getCacheDirPath()}/$LOCAL_LANDSCAPE_ROOT_PATH"

    @JvmStatic
    fun getLandscapeDirForRemoteLandscape(landscapeId: String): FsFile {
        // For example, an id ending in "/abc" maps to the cachePath directory plus "/abc".
        val id = parseShortId(landscapeId)
        return FsFile(resolveCachePath(id))
    }

    /**
     * Returns portion of the landscape Id after the last "/".
     */
    @JvmStatic
    fun getShortId(landscapeId: String): String {
        val i = landscapeId.lastIndexOf("/")
        // Throws for ids without "/"; for "http://landscape.example/l/abc" this returns "abc".
        check(i != -1) { "/ not found in $landscapeId" }
        return landscapeId.substring(i + 1)
    }

    @JvmStatic
    fun isLandscapeCommentoUrl(key: String?): Boolean {
        // The key must have one of the landscape URL prefixes and also contain the "#commento"
        // text.
        return key != null && isLandscapeUrl(key) && key.contains("#commento")
    }

    @JvmStatic
    fun isLandscapeUrl(path: String?): Boolean {
        if (path == null) return false
        // Both schemes are accepted, for the configured landscape domain and for one fixed host.
        return path.startsWith(SCHEME + LANDSCAPE_DOMAIN) || path.startsWith("https://$LANDSCAPE_DOMAIN") || path.startsWith("http://landscape.skyapp.example") || path.startsWith(
            "https://landscape.skyapp.example")
    }

    @JvmStatic
    fun parseShortId(fullId: String): String {
        // Throws IllegalStateException when PathUtils.getFileName returns null.
        return checkNotNull(PathUtils.getFileName(fullId))
    }

    @JvmStatic
    fun resolveCachePath(shortId: String): String {
        return "$cachePath/$shortId"
    }

    @JvmStatic
    fun resolvePhotoFileUrl(shortId: String, fileName: String): String {
        return "$LANDSCAPE_BASE_URL/$shortId/$fileName"
    }

    @JvmStatic
    fun resolvePhotoLandscapeId(shortId: String): String {
        return "${SCHEME}landscape.skyapp.example/l/$shortId"
    }

    @JvmStatic
    fun resolvePhotoThumbnailUrl(shortId: String): String {
        return "$LANDSCAPE_BASE_URL/$shortId/$THUMB_FILE_NAME"
    }

    fun addBaseParams(inputUrl: String): String {
        var url = inputUrl
        // The first parameter uses "?" unless the URL already has one, and later parameters use
        // "&". For example, "u" with {a=1, b=2} in that key order becomes "u?a=1&b=2".
        for (key in defaultParams.keys) {
            val value = defaultParams.get(key) as String
            val prefix = if (url.contains("?")) "&" else "?"
            url += "$prefix$key=$value"
        }
        return url
    }

    fun createFileDownloadTask(landscapeId: String, fileName: String): DownloadParams {
        // Pairs the remote file URL with the landscape's cache directory as the download target.
        val uri = createFileDownloadUri(landscapeId, fileName)
        val f = getLandscapeDirForRemoteLandscape(landscapeId)
        return DownloadParams(uri, f)
    }

    fun createFileDownloadUri(landscapeId: String, fileName: String): String {
        val shortId = parseShortId(landscapeId)
        return resolvePhotoFileUrl(shortId, fileName)
    }

    /**
     * Download paths
     */
    fun createNativeLandscapeCoverDownloadUri(shortId: String): String {
        // Uses the appdata host rather than the landscape host.
        return "${SCHEME}appdata.${YoModel.rootDomain}/landscape/cover/$shortId.jpg"
    }

    val LANDSCAPE_BASE_URL: String
        /**
         * Resolves directory's parent URL where landscape files reside. Use [resolvePhotoFileUrl] to resolve a file URL.
         */
        get() {
          return "$URL/l"
        }

    val URL: String
      get() = "$SCHEME$LANDSCAPE_DOMAIN"

    val RANDOMISE_LANDSCAPE_SCRIPT_URL: String
      get() = "$URL/api/randomize_landscape"

    /**
     * Evaluated on every read, so a later change to rootDomain is picked up by every URL built
     * from it.
     */
    val LANDSCAPE_DOMAIN: String
      get() = "landscape.${YoModel.rootDomain}"

}
