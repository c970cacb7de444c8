/*
 * Loads the options file as a composite task with one JSON disk load child. doInit picks the path
 * and creates that child; when the child reports its JSON, the tree of YoModel.options reads it
 * and the doAfterOptionsRead hook runs. doFinish then marks the options loaded, requests a save
 * through apply(), enables modifications and reports any load error to crash reporting.
 * doAfterFinish drops the options' reference to this task.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonObject
import app.telemetry.CrashReporting
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.file.FsFile
import rs.lib.mp.json.JsonDiskLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel

open class OptionsLoadTask(val options: Options) : CompositeTask() {
    lateinit var jsonLoadTask: JsonDiskLoadTask
    private val workerJsonLoadFinish: ObjectEventListener<JsonObject?>

    companion object {
        private fun choosePath(options: Options): String {
            var path: String

            if (Options.LOAD_TEST_FILE) {
                path = "test_options.js"
            } else {
                path = options.path
                var fsFile = FsFile(path)
                // fall back to the backup file when the main file is missing
                if (!fsFile.exists3) {
                    val oldFile = FsFile(path + ".oldFile")
                    if (oldFile.exists3) {
                        fsFile = oldFile
                    }
                    // When the backup is also missing, fsFile is still the main file, so the main
                    // path is kept.
                    path = fsFile.getPath()
                }
            }
            return path
        }
    }

    init {
        workerJsonLoadFinish = object : ObjectEventListener<JsonObject?> {
            override fun onEvent(value: JsonObject?) {
                YoModel.options.readJson(value)
                doAfterOptionsRead()
            }
        }
    }

    override fun doAfterFinish() {
        options.loadTask = null
    }

    protected open fun doAfterOptionsRead() {
    }

    override fun doFinish(e: TaskEvent) {
        // isLoaded is set before apply(), since onValidate throws while it is false.
        options.isLoaded = true
        options.apply()
        options.enableModifications()
        options.enableMainThreadProtection()

        if (!isSuccess()) {
            val reporter = CrashReporting.instance
            reporter.setStringKey("error", getError().toString())
            reporter.recordException(IllegalStateException("Options read, error"))
        }
    }

    override fun doInit() {
        val task = JsonDiskLoadTask(choosePath(options))
        task.setNoFileOk(true)
        task.onWorkerJsonLoadFinish.subscribe(workerJsonLoadFinish)
        jsonLoadTask = task

        add(jsonLoadTask)
    }

    val json: JsonObject?
        get() {
            return jsonLoadTask.mpJson
        }

}
