package image

/**
 * A photo as the picker hands it over: its encoded [bytes] (null when none could be read) in the
 * [format] that was asked for.
 */
class JpegPhoto(val bytes: ByteArray?, val format: Format = Format.JPEG) {
    enum class Format {
        JPEG,
        PNG,
    }
}
