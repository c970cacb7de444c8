/*
 * Loads a text file through one child task, parses it into a JsonObject and keeps it in mpJson
 * until the task finishes, unless toKeepJson is set. doInit wires the child's finish callback
 * before adding it. When the file is missing but allowed, listeners get null. An empty or
 * unparsable text also notifies listeners, then ends the task with an error. A successful parse
 * notifies onWorkerJsonLoadFinish and doWorkerJsonLoadFinish, and only then calls
 * doWorkerJsonReady.
 */
package rs.lib.mp.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import i18n.Strings
import rs.lib.mp.RsError
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.file.FileTaskFactory
import rs.lib.mp.file.TextFileTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import app.telemetry.CrashReporting

open class JsonDiskLoadTask(path:String) : CompositeTask() {

	var mpJson:JsonObject? = null
	private val textLoadTask:TextFileTask by lazy {FileTaskFactory.newFileTask(path)}

	var toKeepJson = false;
	val onWorkerJsonLoadFinish = EventDispatcher()

	private fun finishWithError(e: RsError) {
		// Listeners are notified before the error, with whatever mpJson holds at this point, so
		// they still hear of a failed load.
		dispatchJsonLoadFinish(mpJson)
		errorFinishThreadSafe(e)
	}

	protected open fun doWorkerJsonReady(json:JsonObject) {
	}

	private fun parseJsonText(text: String) {
		val d = Json
		if (text == "") {
			val e = RsError("error", Strings.get("Error"))
			finishWithError(e)
			return
		}

		var mpJson:JsonObject
		try {
			val value = d.parseToJsonElement(text)
			mpJson = value.jsonObject
		}
		catch (e:Exception) {
			CrashReporting.setStringKey("text", "\"$text\"")
			CrashReporting.recordException(e)
			finishWithError(RsError("error", Strings.get("Error"), e.message))
			return;
		}
		this.mpJson = mpJson
		dispatchJsonLoadFinish(mpJson)
		doWorkerJsonReady(mpJson)
	}

	private fun dispatchJsonLoadFinish(json: JsonObject?) {
		onWorkerJsonLoadFinish.dispatch(json)
		doWorkerJsonLoadFinish(json)

	}

	protected open fun doWorkerJsonLoadFinish(json: JsonObject?) {

	}

	override fun doAfterFinish() {
		if (!toKeepJson) mpJson = null
	}

	override fun doInit() {
		textLoadTask.onFinishCallback = object : Task2.OnFinishCallback {
			override fun onFinish(e: TaskEvent) {
				// A missing file that is allowed counts as a load with null JSON rather than as a
				// failure.
				if (textLoadTask.isNoFileOk && textLoadTask.text == null) {
					dispatchJsonLoadFinish(null)
					return;
				}
				// A failed read returns quietly here, so the child task's own error is left to end
				// this task.
				if (!textLoadTask.isSuccess) return;
				parseJsonText(checkNotNull(textLoadTask.text))
				// The raw text is released once the JSON object exists.
				textLoadTask.setText(null)
			}
		}
		add(textLoadTask)
	}

	override fun toString(): String {
		return "JsonDiskLoad"
	}

	fun isNoFileOk(): Boolean {
		return textLoadTask.isNoFileOk
	}

	fun setNoFileOk(value: Boolean) {
		textLoadTask.isNoFileOk = value
	}

	companion object {
		const val LOG_TAG = "JsonDiskLoadTask"
	}
}
