/*
 * On attach, places signs for eggs 11 and 12: one in the streetLife container and one in
 * secondLine. Each is inserted at the index of a named child, which puts it just before that child
 * in the child list. Both positions are given relative to streetLife and use 0.65 of the scale
 * factor.
 */
package app.landmark

import app.easteregg.EggSign
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObjectContainer
import kotlin.math.PI

class EggHuntPart : LandscapePart() {
    override fun onAttachSetup() {
        val easterEggContext = context.eggHunt
        val scaleFactor = getScaleFactor()

        var streetLife = (container.getChildByName("streetLife") as DisplayObjectContainer)
        var streetLifeShadow = streetLife.getChildByNameOrNull("shadow")
        var streetLifeShadowIndex = streetLife.getChildren().indexOf(streetLifeShadow)
        var easterEgg = easterEggContext.getEgg(11)
        var eggSign =
            EggSign(easterEgg, requiredContext)
        eggSign.setWorldPosition2(streetLife, 870.35f, 578.69995f)
        eggSign.scale = scaleFactor * 0.65f
        // Turned by -π/2 radians, a quarter turn; the second sign keeps its default rotation.
        eggSign.rotation = (-PI / 2).toFloat()
        eggSign.setDistanceMeters(245.0f)
        streetLife.addChildAt(eggSign, streetLifeShadowIndex)

        val secondLine = container.getChildByName("secondLine") as DisplayObjectContainer
        val secondLineHouse2 = secondLine.getChildByNameOrNull("second_line_house_2")
        val insertIndex = secondLine.getChildren().indexOf(secondLineHouse2)
        val easterEgg2 = easterEggContext.getEgg(12)
        val eggSign2 = EggSign(easterEgg2, requiredContext)
        eggSign2.name = "egg2"
        eggSign2.setWorldPosition2(streetLife, 685.15f, 426.40002f)
        eggSign2.scale = scaleFactor * 0.65f
        eggSign2.setDistanceMeters(245.0f)
        secondLine.addChildAt(eggSign2, insertIndex)
    }

    override fun onDetach() {
    }
}
