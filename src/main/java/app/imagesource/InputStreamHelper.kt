/*
 * Opens an input stream for a Uri by dispatching on its scheme. Plain paths and file URIs go to
 * the file system, content URIs go to the ContentResolver, and http or https go to OkHttpUtil. The
 * instance method forwards to the companion with its stored Context. openStreamOrNull wraps the
 * same call and turns any throwable into a logged null.
 */
package app.imagesource

import android.content.Context
import android.net.Uri
import app.download.OkHttpUtil
import app.telemetry.CrashReporting
import app.core.Log2
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

class InputStreamHelper(private val context: Context) {

    fun openStream(uri: Uri): InputStream? {
        return StreamOpener.openStream(context, uri)
    }

    companion object StreamOpener {
        fun openStream(context: Context, uri: Uri): InputStream? {
            // A Uri with no scheme, such as one parsed from a bare path, is treated as a local
            // file path.
            if (uri.scheme == null) {
                Log2.log("InputStreamHelper", "getInputStream: uri scheme null!!!")
                return FileInputStream(uri.path)
            }
            when (uri.scheme) {
                "file" -> return FileInputStream(uri.path)
                "content" -> {
                    try {
                        return context.contentResolver.openInputStream(uri)
                    } catch (e: SecurityException) {
                        Log2.log("InputStreamHelper", "getInputStream: error opening stream: $e")
                        e.printStackTrace()
                        throw IOException(e)
                    } catch (e: IllegalStateException) {
                        // fall back to fetching the uri directly
                        CrashReporting.report(e)
                        return OkHttpUtil.fetchStream(uri)
                    } catch (e: IllegalArgumentException) {
                        throw IOException(e)
                    }

                }
                "http", "https" -> return OkHttpUtil.fetchStream(uri)
                else -> {
                    // Any other scheme is logged and rejected with an IOException.
                    Log2.log("InputStreamHelper", "getInputStream: unsupported scheme " + uri.scheme)
                    throw IOException("getInputStream: unsupported scheme " + uri.scheme)
                }
            }
        }

        fun openStreamOrNull(context: Context, uri: Uri): InputStream? {
            var result: InputStream? = null
            try {
                result = openStream(context, uri)
            } catch (t: Throwable) {
                Log2.logThrowable(t)
            }

            return result
        }
    }
}
