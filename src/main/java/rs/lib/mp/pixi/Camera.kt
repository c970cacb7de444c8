package rs.lib.mp.pixi

/**
 * The renderer's camera; it holds the stereo manager. A plain stand-in for a renderer feature the
 * first commit lacks.
 */
class Camera {
    val stereoManager = StereoManager()
}
