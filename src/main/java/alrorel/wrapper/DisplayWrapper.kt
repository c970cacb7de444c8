/*
 * Backs the display view with an FbDisplay; name and type pass through, and a present transform is
 * wrapped in TransformWrapper, else null.
 */
package alrorel.wrapper

import alroRel.objects.fb.FbDisplay

class DisplayWrapper(
 nativeDisplay: FbDisplay
) : DisplayBase(nativeDisplay) {
    private val objNative = nativeDisplay

    override fun getName(): String? {
        return objNative.name
    }

    override fun getTransform(): TransformBase? {
        return objNative.transform?.run { TransformWrapper(this) }
    }

    override fun getType(): String? {
        return objNative.type
    }

}
