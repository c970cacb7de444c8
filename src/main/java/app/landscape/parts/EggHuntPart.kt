/*
 * Places two egg signs on the ground_mc child of this part's container when the part is attached,
 * taking egg 0 and egg 1 from the context's egg-hunt model. The first sign sits at (478.4,
 * 663.65), rotated by π/2, at 40 m. The second sits at (580, 620), unrotated, at 1000 m. Both
 * signs use 0.65 of the part's scale factor, and detaching does nothing.
 */
package app.landscape.parts

import app.easteregg.EggSign
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObjectContainer

class EggHuntPart : LandscapePart() {

    init {
        setScale4(1000f)
    }

    override fun onAttachSetup() {
        val eggMc = container
        // ground_mc must exist and be a container, because the non-null cast throws otherwise.
        val groundMc = eggMc.getChildByName("ground_mc") as DisplayObjectContainer
        val model = context2.eggHunt
        val scale = scaleFactor

        val firstEgg = model.getEgg(0)
        val mEggSign1 = EggSign(firstEgg, requiredContext)
        mEggSign1.setWorldPosition2(groundMc, 478.4f, 663.65f)
        mEggSign1.scale = 0.65f * scale
        mEggSign1.rotation = (Math.PI / 2).toFloat()
        mEggSign1.setDistanceMeters(40f)
        groundMc.addChild(mEggSign1)

        val secondEgg = model.getEgg(1)
        val mEggSign2 = EggSign(secondEgg, requiredContext)
        mEggSign2.setWorldPosition2(groundMc, 580f, 620f)
        mEggSign2.scale = scale * 0.65f
        mEggSign2.rotation = 0f
        mEggSign2.setDistanceMeters(1000f)
        groundMc.addChild(mEggSign2)
    }

    override fun onDetach() {
        // no-op
    }
}
