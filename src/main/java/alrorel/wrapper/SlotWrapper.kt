/*
 * Backs the slot view with an FbSlot; the parent stays a name string, and a present display is
 * wrapped in DisplayWrapper.
 */
package alrorel.wrapper

import alroRel.objects.fb.FbSlot

class SlotWrapper(
 nativeSlot: FbSlot
) : SlotBase(nativeSlot) {
    private val objNative = nativeSlot

    override fun getDisplay(): DisplayBase? {
        return objNative.display?.run { DisplayWrapper(this) }
    }

    override fun getName(): String? {
        return objNative.name
    }

    override fun getParent(): String? {
        return objNative.parent
    }

}
