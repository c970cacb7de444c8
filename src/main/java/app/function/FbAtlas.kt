/*
 * Abstract atlas wrapper whose regions are read by index, from 0 until getRegionCount().
 */
package app.function

abstract class FbAtlas(nativeObject: Any) : NativeWrapper(nativeObject) {

    abstract fun getRegion(index: Int): FbRegion
    abstract fun getRegionCount(): Int
}
