/*
 * Serializes the JSON object to text when the task initializes, then writes that text to path
 * through a single child write task.
 */
package rs.lib.mp.json

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.file.FileTaskFactory
import rs.lib.mp.task.CompositeTask

abstract class JsonDiskSaveTask(val path:String, private var json: JsonObject) : CompositeTask() {

	init {
		name = "JsonDiskSaveTask, path=$path"
	}

	override fun doInit() {
		val text = JsonUtils.toJsonString(json)
		add(FileTaskFactory.newWriteTextTask(path, text))
	}

	override fun toString() = "${super.toString()}, path=$path"
}
