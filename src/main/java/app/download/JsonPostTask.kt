/*
 * Base for posting a JSON text body and keeping the response string.
 */
package app.download

abstract class JsonPostTask(url: String, val text: String): NetworkTask(url) {
	val contentType2 = "application/json"
	var response: String? = null
}
