/*
 * Holds the result of classifying one document: its name, whether it counts as an image or a .yla
 * file, whether it is a directory, and its MIME type.
 */
package app.documents

class CacheEntry {
    var name: String = ""
        private set
    var isImage: Boolean = false
        private set
    var isYla: Boolean = false
        private set
    private var isDirectory = false
    private var mimeType: String? = null

    fun setDirectory(value: Boolean) {
        isDirectory = value
    }

    fun setImage(value: Boolean) {
        isImage = value
    }

    fun setYla(value: Boolean) {
        isYla = value
    }

    fun setMimeType(value: String?) {
        mimeType = value
    }

    fun setName(value: String) {
        name = value
    }
}
