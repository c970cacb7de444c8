/*
 * Adapts an ArmatureRegion to FbRegion, returning each attribute as the native string. Only name()
 * checks for null, and it throws IllegalStateException when the native name is missing.
 */
package app.function

import app.armature.data.ArmatureRegion

class FbRegionImpl(private val nativeRegion: ArmatureRegion) : FbRegion {
    override fun getRegionName(): String {
        return nativeRegion.regionName
    }

    override fun getRotated(): String {
        return nativeRegion.rotated
    }

    override fun getAtlasName(): String {
        return nativeRegion.atlasName
    }

    override fun getPath(): String {
        return nativeRegion.path
    }

    override fun getFrame(): String {
        return nativeRegion.frame
    }

    override fun getOffset(): String {
        return nativeRegion.offset
    }

    override fun name(): String {
        return checkNotNull(nativeRegion.name)
    }

}
