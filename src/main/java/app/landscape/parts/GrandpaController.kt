package app.landscape.parts

import landscape2.LandscapePart

/**
 * The horse landscape's single tree and what stands under it: the container clip [path] of the
 * landscape's sprite tree, shown as it stands.
 */
class GrandpaController(path: String) : LandscapePart(path)
