/*
 * Maps each binary or text read and write onto its concrete task class, passing the path and, for
 * writes, the data.
 */
package rs.lib.mp.file

object FileTaskFactory {
    fun newReadTask(path: String): FileBytesTask {
        return BinaryFileLoadTask(path)
    }

    fun newWriteBytesTask(path: String, data: ByteArray): BinaryDataTask {
        return BinaryFileSaveTask(path, data)
    }

    fun newFileTask(path: String): TextFileTask {
        return TextDiskLoadTask(path)
    }

    fun newWriteTextTask(path: String, text: String): FileTextTask {
        return TextDiskSaveTask(path, text)
    }

}
