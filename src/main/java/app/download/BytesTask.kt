/*
 * Base for network tasks that keep downloaded bytes and an optional ByteProcessor result.
 */
package app.download

abstract class BytesTask(url: String): NetworkTask(url) {
	var bytes: ByteArray? = null
	var result: ByteProcessor? = null
}
