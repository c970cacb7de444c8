package rs.lib.mp.file

/**
 * Maps each file operation to its concrete read or write task class.
 */
object FileTaskFactory {
    fun newReadTask(path: String): FileBytesTask {
        return FileBytesReadTask(path)
    }

    fun newWriteBytesTask(path: String, data: ByteArray): WriteBytesTask {
        return FileBytesWriteTask(path, data)
    }

    fun newFileTask(path: String): TextFileTask {
        return TextFileReadTask(path)
    }

    fun newWriteTextTask(path: String, text: String): FileTextTask {
        return FileTextWriteTask(path, text)
    }

}
