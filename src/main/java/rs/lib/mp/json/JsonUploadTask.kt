/*
 * Sends a JSON body to url and parses the reply, as a composite task whose child tasks run in the
 * order they are added. When json is given, doInit adds a serializing child, and that child's
 * finish handler stores the text in path and then calls load; otherwise load runs at once. load
 * adds the post child. That child's success handler adds a parsing child, which sets result unless
 * the parsed object carries an error.
 */
package rs.lib.mp.json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.core.Clock
import app.core.Log2
import i18n.Strings
import rs.lib.mp.RsError
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.SimpleTask
import rs.lib.mp.task.TaskEvent
import app.download.TaskFactory

class JsonUploadTask(private val url: String, val json: JsonElement? = null) : CompositeTask() {
	val manual: Boolean = false
	var result: JsonElement? = null
	private var path: String? = null
	var headers: Map<String, String> = emptyMap()

	init {
		name = "JsonUploadTask, url=$url"
	}

	override fun doFinish(e: TaskEvent) {
		super.doFinish(e)
		Log2.i("$name , doFinish: success=${isSuccess()}")
	}

	override fun doInit() {
		Clock.getInstance().check()
		// Without json the request is posted with an empty body
		if (json == null) {
			this.path = ""
			load(manual)
			return
		}
		serializeJson()
	}

	private fun load(manual: Boolean) {
		Log2.i("$name, load: manual=$manual")
		val factory = TaskFactory
		// checkNotNull holds because both callers set path first: doInit sets it to "" and
		// serializeJson sets it to the serialized text.
		val task = factory.createJsonPost(url, checkNotNull(path))
		task.manual = manual
		task.content = "JsonUploadTask.name=$name"
		task.setParentConstructionStack(this.constructionStack)
		task.userCanRetryAfterError = this.userCanRetryAfterError
		task.headers = headers
		// A failed post adds no parse child, so result stays null.
		task.onFinishSignal.add<Any?> {
			if (task.isSuccess()) {
				parseText(task.response)
			}
		}
		add(task)
	}

	private fun parseText(responseText: String?) {
		if (responseText == null) return
		val parseTask = JsonParseTask(responseText)
		parseTask.onFinishSignal.addOnce<Any?> {
			val downloadedData = parseTask.getResult()
			if (downloadedData is JsonObject) {
				val errorInfo = JsonDownloadTask.parseError(downloadedData)
				// An object that the error check accepts finishes this task with that error and
				// leaves result unset; arrays and primitives skip the check.
				if (errorInfo != null) {
					errorFinish(errorInfo)
					return@addOnce
				}
			}
			result = parseTask.getResult()
		}
		add(parseTask)
	}

	private fun serializeJson() {
		val task = JsonSerializeTask()
		task.onFinishSignal.addOnce<Any?> {
			// On a serialization error load is never called, so nothing is posted.
			if (task.error == null) {
				this.path = task.getResult()
				load(manual)
			}
		}
		add(task)
	}

	class JsonParseTask(private val text: String) : SimpleTask() {
		private var json: JsonElement? = null

		override fun doRun() {
			try {
				this.setJson(JsonUtils.parseJson(text))
			} catch (e: Exception) {
				errorFinish(RsError("loadError", Strings.get("Error"), e.message))
			}
		}

		override fun getResult(): JsonElement? {
			return this.json
		}

		fun setJson(value: JsonElement?) {
			json = value
		}
	}

	/**
	 * It is inner so that doRun reads the outer json and name.
	 */
	inner class JsonSerializeTask : SimpleTask() {
		private var text = ""

		override fun doRun() {
			Log2.i("$name, serializing json")
			try {
				setJsonText(JsonUtils.toJsonString(json))
			} catch (e: Exception) {
				errorFinish(RsError("loadError", Strings.get("Error"), e.message))
			}
		}

		override fun getResult(): String {
			return this.text
		}

		fun setJsonText(value: String) {
			this.text = value
		}
	}
}
