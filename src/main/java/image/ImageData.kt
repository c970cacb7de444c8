package image

/**
 * An encoded image (such as a JPEG photo or a mask) held as its file bytes, with its pixel size
 * when known; -1 means not known.
 */
class ImageData @JvmOverloads constructor(
    @JvmField val bytes: ByteArray,
    @JvmField val width: Int = -1,
    @JvmField val height: Int = -1
) {
    /** The encoding asked for when an image is picked. */
    enum class Format {
        JPEG
    }
}
