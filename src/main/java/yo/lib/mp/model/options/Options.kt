/*
 * Holds the app's options as a tree of OptionsNode objects rooted at GeneralOptions and persists
 * the whole tree as one JSON file in the files directory. OptionsLoadTask loads it and must mark
 * the options loaded and enable modifications before changes are accepted. A node change calls
 * invalidate(), which goes through validateAction to onValidate. onValidate lets onBeforeSave
 * listeners run, writes the tree to JSON, starts a save and then fires onChange. Saves never
 * overlap: a request made during a save only sets a flag, and one follow-up save with the latest
 * state starts when the current save finishes.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import options.JsonErrorMapper
import app.options.NotificationOptions
import app.options.WallpaperOptions
import app.options.WidgetOptions
import app.core.Clock
import app.core.Log2 as Log
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.file.StoragePaths
import rs.lib.mp.json.JsonDiskSaveTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ControlledFunction

open class Options {
    /**
     * Shared by all Options instances: the node tree is static, and the init block attaches each
     * child node once, when the companion is first initialized. readJson and writeJson of any
     * instance work on this same root.
     */
    companion object {
        private const val DEFAULT_FILE_NAME = "options.json"
        @JvmField
        var LOAD_TEST_FILE = false
        /** 1 when the options are a test set (LOAD_TEST_FILE) whose screens start with sample content; 0 normally. */
        @JvmField
        var mode = 0
        var areChildrenAdded = false
        val root: OptionsNode = GeneralOptions

        init {
            root.addChild(WeatherOptions)
            root.addChild(UserWeatherOptions)
            root.addChild(UnitSystemOptions)
            root.addChild(LicenseOptions)
            root.addChild(UiOptions)
            root.addChild(SoundOptions)
            root.addChild(DebugOptions)
            root.addChild(GameOptions)
            root.addChild(EggHuntOptions)
            root.addChild(JsonErrorMapper)
            root.addChild(NotificationOptions)
            root.addChild(WallpaperOptions)
            root.addChild(WidgetOptions)
        }
    }

    @JvmField
    var onChange = EventDispatcher()
    @JvmField
    var onSaveTaskLaunch = EventDispatcher()
    var onBeforeSave = EventDispatcher2()

    /**
     * Fixed location of the main options file; OptionsLoadTask may read a backup file next to it
     * instead.
     */
    val path: String = StoragePaths.instance.getFilesDirPath() + "/" + DEFAULT_FILE_NAME
    @JvmField
    var loadTask: OptionsLoadTask? = OptionsLoadTask(this)
    var isLoaded = false
    private var isModificationsEnabled = false
    private var isMainThreadProtectionEnabled = false
    private var isSavePending = false
    private val validateAction: ControlledFunction
    private val onSaveTaskFinish: ObjectEventListener<TaskEvent>
    private var runningSaveTask: SaveTask? = null

    init {
        Log.i("Options, path=${path}")
        this.validateAction = ControlledFunction(this::onValidate, "Options.validate")
        // Runs when a save task finishes. It detaches itself from that task, and if another save
        // was requested meanwhile, it serializes the current tree and starts a new SaveTask with
        // itself attached again, so pending requests chain one at a time.
        this.onSaveTaskFinish = object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                val task = runningSaveTask
                task?.onFinishSignal?.remove(this)
                runningSaveTask = null
                if (isSavePending) {
                    isSavePending = false
                    val jsonToWrite = writeJson()
                    val task = SaveTask(jsonToWrite)
                    task.onFinishSignal.add(this)
                    task.start()
                    runningSaveTask = task
                    Log.i("Options, save finish")
                }
            }
        }
    }

    internal fun onValidate() {
        Clock.getInstance().assertThread()

        // OptionsLoadTask sets isLoaded before it first calls apply(), so a validation before that
        // point throws.
        if (!isLoaded) throw IllegalStateException("Options are not loaded yet")

        onBeforeSave.dispatch()
        save()
        onChange.dispatch(null)
    }

    private fun save() {
        Log.i("Options.save()");

        Clock.getInstance().assertThread()
        // Several requests during one save collapse into the single pending flag; the JSON is
        // built when the follow-up starts, so it carries the latest values.
        if (runningSaveTask != null) {
            Log.i("Options.save(), Attempt to save while saving")
            isSavePending = true
            return
        }
        val json = writeJson()
        var task = SaveTask(json)
        runningSaveTask = task
        task.onFinishSignal.add(onSaveTaskFinish)
        task.start()
    }

    fun apply(): Options {
        this.validateAction.callAsync()
        return this
    }

    fun disableModifications() {
        this.isModificationsEnabled = false;
    }

    fun enableMainThreadProtection() {
        this.isMainThreadProtectionEnabled = true;
    }

    fun enableModifications() {
        this.isModificationsEnabled = true;
    }

    fun invalidate() {
        // Fails until OptionsLoadTask has called enableModifications(). Node setters that run
        // before then therefore throw, unless the node is in its readJson pass, which skips this
        // call.
        if (!isModificationsEnabled) throw IllegalStateException("Options modification is not allowed yet")

        Clock.getInstance().assertThread()
        this.validateAction.invalidate();
    }

    fun readJson(json: JsonObject?) {
        root.readJson(json)
    }

    fun writeJson(): JsonObject {
        val json = HashMap<String, JsonElement>()
        root.writeJson(json)
        return JsonObject(json);
    }

    private inner class SaveTask(json: JsonObject):JsonDiskSaveTask(path, json) {

        override fun doStart() {
            super.doStart()
            val e = TaskEvent(TaskEvent.startType)
            e.target = this
            onSaveTaskLaunch.dispatch(e)
        }
    }
}
