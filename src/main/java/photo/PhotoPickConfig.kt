package photo

/**
 * How the photo for a new landscape is obtained: picked from the device's images, or taken with
 * the camera. The landscape editor's wizard closes after a picked image is backed out of, and
 * restarts at its first page otherwise.
 */
class PhotoPickConfig {
    sealed class Source {
        data object Picked : Source()

        data object Camera : Source()
    }
}
