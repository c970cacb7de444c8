package app.files

import android.content.Context
import android.os.Environment
import app.storage.StorageStrategy
import java.io.File

/**
 * Landscapes may be kept as files while the app's external files directory is mounted and
 * writable; without it they stay in the app's internal storage.
 */
class FileStorageStrategy(context: Context) : StorageStrategy() {
    private val appContext: Context = context.applicationContext ?: context

    override fun isSatisfied(): Boolean {
        val dir: File = appContext.getExternalFilesDir(null) ?: return false
        if (Environment.getExternalStorageState(dir) != Environment.MEDIA_MOUNTED) return false
        return dir.isDirectory || dir.mkdirs()
    }
}
