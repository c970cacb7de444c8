package rs.lib.mp.file

import app.core.ActivityProvider
import app.core.Log2
import app.telemetry.CrashReporting
import i18n.Strings
import java.io.File
import java.io.IOException
import rs.lib.mp.RsError

open class TextDiskLoadTask(private val path: String) : TextFileTask() {
    private var file: File? = null
    private var assetsPath: String? = null

    override fun doRun() {
        val cachePrefix = "cache://"
        val assetsPrefix = "assets://"
        if (path.startsWith(cachePrefix)) {
            val subPath = path.removePrefix(cachePrefix)
            val context = ActivityProvider.instance.getContext()
            file = File(context.cacheDir.toString() + "/" + subPath)
        } else if (path.startsWith(assetsPrefix)) {
            assetsPath = path.removePrefix(assetsPrefix)
        } else {
            file = File(path)
        }
        val file = file
        // Asset paths leave file null, so only disk paths can end early here.
        if (file != null && isNoFileOk && !file.exists()) return
        // Holds an IOException so the task is failed once, after the try block.
        var async: IOException? = null
        try {
            val assetsPath = assetsPath
            if (assetsPath != null) {
                Log2.logToOutputs("TextDiskLoadTask", "run: $assetsPath")
                val `is` = ActivityProvider.instance.getContext().assets.open(assetsPath)
                val data = `is`.readBytes()
                // The text is delivered before the stream is closed, so a failing close still
                // fails the task after the text was set.
                onTextLoaded(String(data, Charsets.UTF_8))
                try {
                    `is`.close()
                } catch (e: IOException) {
                    async = e
                    CrashReporting.reportException(e)
                }
            }
            else {
                val file = file
                if (file != null) {
                    Log2.logToOutputs("TextDiskLoadTask", "run: ${file.getAbsolutePath()}")
                    if (!file.exists()) {
                        if (isNoFileOk) return
                        errorFinish(RsError("error", Strings.translate("Error"), null))
                        return
                    }
                    val data = FileUtils.readFileText(file)
                    // A null read result is treated as a failure, the same as a missing file.
                    if (data == null) {
                        errorFinish(RsError("error", Strings.translate("Error")))
                        return
                    }
                    onTextLoaded(data)
                }
            }
        } catch (e: IOException) {
            async = e
            Log2.logSevere(("Failed loading json, path: " + assetsPath + ", e...\n" + e).trimIndent())
        }
        if (async != null) {
            errorFinish(RsError("error", Strings.translate("Error"), async.message))
        }
    }

    /**
     * Subclasses override this to process the text instead of only storing it.
     */
    protected open fun onTextLoaded(text: String) {
        setText(text)
    }

    override fun toString(): String {
        return "TextDiskLoadTask, assetsPath=" + assetsPath
    }

    companion object
}
