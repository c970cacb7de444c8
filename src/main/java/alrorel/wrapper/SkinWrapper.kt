/*
 * Backs the skin view with an FbSkin; slot wraps a non-null native slot at the index in
 * SlotWrapper, else returns null.
 */
package alrorel.wrapper

import alroRel.objects.fb.FbSkin

class SkinWrapper(
    private val nativeSkin: FbSkin
) : SkinBase(nativeSkin) {
    override fun getName(): String? {
        return nativeSkin.name
    }

    override fun slot(index: Int): SlotBase? {
        return nativeSkin.slot(index)?.run { SlotWrapper(this) }
    }

    override fun getSlotLength(): Int {
        return nativeSkin.slotLength
    }

}
