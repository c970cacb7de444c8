/*
 * Base for network tasks whose result is a nullable text string.
 */
package app.download

abstract class TextTask(url: String): NetworkTask(url) {
	var text: String? = null
}
