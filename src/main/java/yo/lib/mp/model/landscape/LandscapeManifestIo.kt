/*
 * Builds a LandscapeManifest from a stream's text. If the text is not a JSON object, the empty
 * manifest is returned unsealed instead of throwing.
 */
package yo.lib.mp.model.landscape

import java.io.InputStream

import kotlinx.serialization.json.JsonObject

import rs.lib.mp.file.FileUtils
import rs.lib.mp.json.JsonUtils

object LandscapeManifestIo {
    @JvmStatic
    fun loadJson(stream: InputStream): LandscapeManifest {
        val o = JsonUtils.parseObjectSafe(FileUtils.readText(stream))
        val result = LandscapeManifest()
        if (o is JsonObject) {
            result.readJson(o)
            result.seal()
        }
        return result
    }
}
