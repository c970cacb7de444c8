/*
 * Saves text as UTF-8 to path through side files. It writes path plus ".newFile", moves the
 * existing file to path plus ".oldFile", renames the new file into place and then deletes the
 * backup. If the final rename fails, it tries to put the backup back and throws when even that
 * fails. An IOException while writing ends the task with a translated error.
 */
package rs.lib.mp.file

import app.core.Log2
import i18n.Strings
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import rs.lib.mp.RsError

class TextDiskSaveTask(path: String, text: String) : FileTextTask(path, text) {
    override fun doRun() {
        var error: RsError? = null
        var tnewFile: File
        var tfile: File
        var tfileOld: File? = null
        var os: FileOutputStream? = null
        try {
            tfile = File(path)
            tnewFile = File(path + ".newFile")
            if (tnewFile.exists()) tnewFile.delete()
            os = FileOutputStream(tnewFile)
            os.write(text.toByteArray(Charsets.UTF_8))
            os.flush()
            os.close()
            if (tfile.exists()) {
                tfileOld = File(path + ".oldFile")
                // A backup left from an earlier save is removed first, because File.renameTo gives
                // no guarantee of replacing an existing target.
                if (tfileOld.exists() && !tfileOld.delete()) {
                    errorFinish(RsError(
                        "error",
                        "Problem removing old backup file " + tfileOld.absolutePath
                    ))
                    return
                }
                // If the current file cannot be moved aside, the task fails and the current file
                // stays untouched.
                if (!tfile.renameTo(tfileOld)) {
                    errorFinish(RsError(
                        "error",
                        "Problem creating backup file " + tfileOld.absolutePath
                    ))
                    return
                }
            }
            tfile = File(path)
            val result = tnewFile.renameTo(tfile)
            if (!result) {
                // tfileOld is null when no file existed before, so there is nothing to restore and
                // the task only fails.
                if ((tfileOld?.renameTo(tfile) == false)) throw RuntimeException("Problem restoring from old file " + tfileOld?.absolutePath)
                errorFinish(RsError(
                    "error",
                    "Problem renaming new file " + tnewFile.absolutePath
                ))
                return
            }
            if (tfileOld != null) {
                tfileOld.delete()
            }
        } catch (e: IOException) {
            error = RsError("error", Strings.translate("Error"), e.message)
            Log2.logSevere("Failed saving dom, path: $path, e...\n$e")
        } finally {
            // Closes the stream when writing threw before the explicit close; a repeated close
            // after success is ignored.
            if (os != null) {
                try {
                    os.close()
                } catch (e: IOException) {
                }
            }
        }
        if (error != null) {
            errorFinish(error)
        }
    }
}
