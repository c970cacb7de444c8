package app.actions

import android.net.Uri
import app.android.CloseUtils
import app.imagesource.InputStreamHelper
import app.core.Log2
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifestIo
import java.util.zip.ZipInputStream

class LandscapeInfoReader {

    /**
     * Reads landscape info from a zipped landscape file.
     * @param uri uri of the zipped landscape file
     * @return landscape info, or null if it could not be read
     */
    fun readLandscapeInfo(streamHelper: InputStreamHelper, uri: Uri): LandscapeInfo? {
        // The result stays null when the manifest entry is missing or when any exception occurs
        // while reading.
        var info: LandscapeInfo? = null
        var stream: ZipInputStream? = null
        try {
            stream = ZipInputStream(streamHelper.openStream(uri))
            var entry = stream.nextEntry
            // The entries are scanned in order until landscape.ywlj is found; the stream is then
            // positioned at that entry's data for loadJson.
            while (entry != null && entry.name != "landscape.ywlj") {
                entry = stream.nextEntry
            }
            if (entry != null) {
                val manifest = LandscapeManifestIo.loadJson(stream)
                info = LandscapeInfo(uri.toString())
                info.setManifest(manifest)
            }
        } catch (e: Exception) {
            Log2.exception(e)
            e.printStackTrace()
        } finally {
            CloseUtils.closeQuietly(stream)
        }
        return info
    }
}
