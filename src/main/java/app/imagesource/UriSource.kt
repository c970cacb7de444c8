/*
 * Opens image data from any Uri through InputStreamHelper's scheme dispatch. A null stream is
 * turned into an IOException, so callers get either a stream or an exception.
 */
package app.imagesource

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.io.InputStream

class UriSource(private val context: Context, private val uri: Uri) :
    ImageSource() {
    @Throws(IOException::class)
    override fun openStream(): InputStream? {
        if (uri == null) {
            throw IOException("No image has been loaded yet.")
        }
        val result = InputStreamHelper.StreamOpener.openStream(context, uri)
        // A content resolver can return null, for example when the provider has crashed. This is
        // reported as an IOException naming the Uri.
        if (result == null) {
            throw IOException("Problem opening input stream for $uri")
        }
        return result
    }
}
