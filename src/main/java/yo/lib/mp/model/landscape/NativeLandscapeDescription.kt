/*
 * Turns a bundled landscape's manifest JSON text into a LandscapeInfo: it parses the manifest,
 * disables pan-down, seals it and derives an asset path from the id.
 */
package yo.lib.mp.model.landscape

import json.JsonCasts
import rs.lib.mp.json.JsonUtils

class NativeLandscapeDescription(var manifestJsonText: String) {
    fun createInfo(): LandscapeInfo {
        val json = JsonCasts.asJsonObject(JsonUtils.parseJson(manifestJsonText))
        val manifest = LandscapeManifest()
        manifest.readJson(json)
        manifest.isPanDownAllowed = false
        manifest.seal()
        val id = JsonUtils.getString(json, "id") as String
        val info = LandscapeInfo(id)
        info.setManifest(manifest)
        // The legacy map is applied first; then, if the original id contains the native prefix,
        // the first 13 characters (the prefix length) are cut off. For example,
        // "com.yowindow.village" maps to "com.yowindow.classic", giving localPath
        // "landscape/classic".
        var localId = NativeLandscapeIds.oldIdToNewId(id)
        if (id.indexOf(NativeLandscapeIds.NATIVE_ID_PREFIX) != -1) localId = localId.substring(13)
        info.localPath = "$ASSETS_PATH/$localId"
        return info
    }

    companion object {
        private const val ASSETS_PATH = "landscape"
    }
}
