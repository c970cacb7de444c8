/*
 * Base for form uploads: formFields holds values of any type, and response bytes land in
 * fileBytes.
 */
package app.download

abstract class FormRequestTask(url: String) : NetworkTask (
    url
) {
    var fileBytes: ByteArray? = null
    val formFields = mutableMapOf<String, Any>()
    var contentLength: Long = -1

    class FormPart(val fileName: String, val contentType: String, val data: ByteArray)
}
