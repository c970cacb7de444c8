/*
 * Downloads text from url and parses it into a JsonElement. doInit, which must run on the main
 * thread, and doRetry both call load, which adds a TextTask carrying the manual flag, the headers
 * and the retry setting. A successful download adds a ParseTextTask that parses on the worker
 * thread. On success, that task stores the result in json and calls doJsonComplete. A JSON object
 * that reports a server failure ends the task with an error built by parseError.
 */
package rs.lib.mp.json

import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import i18n.Strings
import app.download.TextTask
import app.download.TaskFactory
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent
import app.telemetry.CrashReporting

open class JsonDownloadTask(val url: String, private val textResultNeeded:Boolean) : CompositeTask() {

	private var debugText:String? = null
	var text:String? = null
		private set
	var json:JsonElement? = null
	var manual = false
	protected var textDownloadTask:TextTask? = null
	var headers:Map<String, String> = emptyMap()

	constructor(url:String) : this(url, false)

	init {
		name = "JsonDownloadTask, url=${url}";
	}

	private fun onDownloadFinish(event: Event) {
		val task = (event as TaskEvent).task as TextTask
		// Unsubscribing first makes each TextTask report only once; a retry subscribes again on
		// its fresh task.
		task.onFinishSignal.remove(this::onDownloadFinish)
		if (!task.isSuccess) return;
		// A mismatch is only logged and reported, and the text of the finishing task is still
		// parsed.
		if (task != textDownloadTask) {
			CrashReporting.setStringKey("url", url);
			var textDownloadTaskHash = textDownloadTask?.hashCode();
			if (textDownloadTaskHash == null) textDownloadTaskHash = 0;
			Log2.info("JsonDownloadTask.onDownloadFinish(), task=${task.hashCode()}, textDownloadTask=$textDownloadTaskHash");
			CrashReporting.recordException(IllegalStateException("textDownloadTask and task mismatch"));
		}
		val data = task.text
		checkNotNull(data)
		if (DebugFlags.isDebug) debugText = data
		// The raw text is kept only when the constructor asked for it, and debugText only in debug
		// builds.
		if (textResultNeeded) text = data
		add(ParseTextTask(this, data))
	}

	private fun load(manual: Boolean) {
		Log2.info("JsonDownloadTask.load(), url=${url}, this=${hashCode()}")
		val task = TaskFactory.createTextTask(url)
		task.manual = manual
		task.content = "JsonDownloadTask.name=${name}";
		task.setParentConstructionStack(constructionStack)
		task.userCanRetryAfterError = userCanRetryAfterError
		task.onFinishSignal.add(this::onDownloadFinish)
		textDownloadTask = task
		// Headers are read on every load, so a change made before a retry applies to the new
		// request.
		task.headers = headers
		add(task)
	}

	fun debugGetData() = debugText

	override fun doInit() {
		Clock.getMainThread().assertThread();
		load(manual);
	}

	override fun doRetry(manual: Boolean) {
		Log2.info("JsonDownloadTask.doRetry(), url=${url}");
		load(manual);
	}

	/**
	 * jsonArray throws when json holds something other than an array, whereas getJsonObject
	 * returns null for a non-object.
	 */
	fun getJsonArray(): JsonArray? {
		return when (val json = this.json) {
			null -> null
			else -> json.jsonArray
		}
	}

	fun getJsonObject(): JsonObject? {
		return if (json is JsonObject) this.json?.let { it.jsonObject } else null
	}

	protected open fun doJsonComplete() {

	}

	// Parses the downloaded text off the main thread.
	inner class ParseTextTask(private val host:JsonDownloadTask, private val text:String) : CoroutineTask(Clock.getWorkerThread()) {

		private var parsedJson:JsonElement? = null

		/**
		 * Runs after doRun. On success, the parsed element moves to the host, the local reference
		 * is dropped and the completion hook fires.
		 */
		override fun doFinish(e: TaskEvent) {
			super.doFinish(e)
			if (!isSuccess) return;
			host.json = this.parsedJson
			this.parsedJson = null;
			host.doJsonComplete()
		}

		override fun doRun() {
			var json:JsonElement?
			try {
				json = JsonUtils.parseJson(this.text);
				this.parsedJson = json;
			}
			catch (e: SerializationException) {
				errorFinish(RsError("loadError", Strings.get("Error"), e.message))
				return;
			}
			catch (e: IllegalStateException) {
				errorFinish(RsError("loadError", Strings.get("Error"), e.message))
				return;
			}

			// parseJson may return null, which is treated as a load error rather than as empty
			// data.
			if (json == null) {
				errorFinish(RsError("loadError", Strings.get("Error"), "json is null"))
				return
			}

			// Only objects are checked for a server error payload; arrays and primitives pass as
			// they are.
			if (json is JsonObject) {
				json = this.parsedJson
				if (json == null) error("json is null, url=${this@JsonDownloadTask.url}")
				val e = JsonDownloadTask.parseError(json as JsonObject)
				if (e != null) {
					Log2.error("${this@JsonDownloadTask.name}, server error: $e")
					errorFinish(e)
					return
				}

			}
		}
	}

	companion object  {

		/**
		 * A "result" of "failure" wins first and carries the whole JSON as details, e.g.
		 * {"result":"failure"}. Otherwise an object under "error" gives an error whose details are
		 * its "$t" string, e.g. {"error":{"$t":"x"}} gives "x". Any other input returns null.
		 */
		fun parseError(json:JsonObject):RsError?{
			val result = JsonUtils.getString(json, "result");
			if (result != null) {
				if (result == "failure") {
					val error = RsError("error", Strings.get("Update error"));
					error.setDetails(JsonUtils.toJsonString(json));
					return error;
				}
			}

			val errorElement = JsonUtils.getByPath(json, "error");
			if (errorElement != null) {
				// An "error" element that is not an object is not treated as a server error.
				if (!(errorElement is JsonObject)) return null
				val s = JsonUtils.getString(errorElement, "\$t");
				val error = RsError("error", Strings.get("Update error"));
				error.setDetails(s);
				return error;
			}
			return null;
		}

	}
}
