/*
 * Holds a texture bitmap assigned after construction, with a threshold defaulting to 0.001.
 */
package landscape.settings

import rs.lib.mp.pixi.TextureBitmap

class ImageHolder {

    var threshold: Float = .001f

    lateinit var image: TextureBitmap
}
