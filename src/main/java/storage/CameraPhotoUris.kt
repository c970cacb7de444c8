/*
 * Builds a Uri where a camera can write a new JPEG. From API 24 this is a FileProvider content Uri
 * over a temp file from FileUtils; below that it is a file Uri in the public Pictures directory.
 * Names carry a timestamp to the second, so two calls within one second get the same name.
 */
package storage

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.content.FileProvider
import app.base2.AppServices
import rs.lib.mp.file.FileUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CameraPhotoUris {
    @JvmStatic
    fun createPhotoUri(context: Context): Uri? {
        if (Build.VERSION.SDK_INT >= 24) {
            // Returns null when the temp file cannot be created.
            val file = createPhotoFile(context) ?: return null
            return FileProvider.getUriForFile(context, AppServices.fileProviderAuthority, file)
        }

        val directoryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        return Uri.fromFile(File(directoryPath, createPhotoFileName() + ".jpg"))
    }

    private fun createPhotoFile(context: Context): File? {
        return FileUtils.createCameraTempFile(context, createPhotoFileName(), ".jpg")
    }

    private fun createPhotoFileName(): String {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        return "camera_landscape_$timeStamp"
    }
}
