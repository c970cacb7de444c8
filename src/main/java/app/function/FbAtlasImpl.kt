/*
 * Adapts an ArmatureRoot as an atlas, treating each of its bones as one region.
 */
package app.function

import app.armature.data.ArmatureRoot

class FbAtlasImpl(private val nativeAtlas: ArmatureRoot) : FbAtlas(nativeAtlas) {
    override fun getRegion(index: Int): FbRegion {
        // Valid indexes run from 0 until bonesLength; a null bone throws IllegalStateException.
        return FbRegionImpl(checkNotNull(nativeAtlas.getBone(index)))
    }

    override fun getRegionCount(): Int {
        return nativeAtlas.bonesLength
    }

}
