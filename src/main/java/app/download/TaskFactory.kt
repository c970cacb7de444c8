/*
 * Creates a new task for each request kind and returns it as its abstract base type. Callers
 * therefore rely only on base-class fields; createMultipartUpload, for example, yields a
 * MultipartUploadTask typed as a FormRequestTask.
 */
package app.download

object TaskFactory {

    fun createFileDownload(url: String, destinationPath: String): FileDownloadTask2 {
        return FileDownloadTask(url, destinationPath)
    }

    fun createBytesTask(url: String): BytesTask {
        return HttpDownloadGroup(url)
    }

    fun createTextTask(url: String): TextTask {
        return HttpGetGroupTask(url)
    }

    fun createMultipartUpload(url: String): FormRequestTask {
        return MultipartUploadTask(url)
    }

    fun createJsonPost(url: String, text: String): JsonPostTask {
        return HttpPostTextTask(url, text)
    }
}
