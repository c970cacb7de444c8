/*
 * Backs the transform view with an FbTransform, returning each native field unchanged with no
 * conversion or defaults.
 */
package alrorel.wrapper

import alroRel.objects.fb.FbTransform

class TransformWrapper(
 nativeTransform: FbTransform
) : TransformBase(nativeTransform) {
    private val objNative = nativeTransform
    /**
     * PX and PY come from native getter methods as strings, unlike the float PX and PY of a
     * timeline.
     */
    override fun getPX(): String? {
        return objNative.getPX()
    }

    override fun getPY(): String? {
        return objNative.getPY()
    }

    override fun getScX(): Float {
        return objNative.scX
    }

    override fun getScY(): Float {
        return objNative.scY
    }

    override fun getSkX(): Float {
        return objNative.skX
    }

    override fun getSkY(): Float {
        return objNative.skY
    }

    override fun getX(): Float {
        return objNative.x
    }

    override fun getY(): Float {
        return objNative.y
    }

}
