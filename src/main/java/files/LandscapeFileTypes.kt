package files

/**
 * The kinds of file the organizer opens as a landscape, told by the file's extension: a landscape
 * archive (.yla) is imported whole, a photo is opened in the sky editor to make a landscape of.
 */
object LandscapeFileTypes {
    enum class FileType {
        ARCHIVE,
        IMAGE;

        fun isLandscapeArchive(): Boolean = this == ARCHIVE
    }

    private val imageExtensions = setOf("jpg", "jpeg", "png", "webp", "heic", "heif", "bmp", "gif")

    /** The type for the uri's extension, or null when it is neither an archive nor an image. */
    fun detect(uri: String): FileType? {
        val name = uri.substringBefore('?').substringAfterLast('/')
        val extension = name.substringAfterLast('.', "").lowercase()
        return when {
            extension == "yla" -> FileType.ARCHIVE
            extension in imageExtensions -> FileType.IMAGE
            else -> null
        }
    }
}
