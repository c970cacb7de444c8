package app.landscape.parts

import landscape2.LandscapePart

/**
 * The farm house of the horse landscape: the clip [path] of the landscape's sprite tree, shown as
 * it stands.
 */
class BitmapCache(path: String) : LandscapePart(path)
