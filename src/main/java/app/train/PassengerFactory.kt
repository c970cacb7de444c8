/*
 * Builds the seated figures for trains from a ManFactory: an engineer in uniform who cannot be
 * selected, and passengers who can. Both sit and play the drinkUp animation. The factory also
 * holds the shared curve of passenger density by hour of day.
 */
package app.train

import app.man.script.Man
import app.man.script.ManFactory
import app.man.script.PersonModel
import app.street.LightLevel
import interpolation.LinearInterpolator2
import interpolation.Point2

class PassengerFactory(
    private val manFactory: ManFactory,
    private val menDensityController: LightLevel
) {
    companion object {
        /**
         * Maps an hour of day to a density from 0 to 1, peaking at 1 at hour 8 and again from 18
         * to 18.5, with a floor of 2/24 from hour 1 to 5.
         */
        private val densityCurve = LinearInterpolator2(
            arrayOf(
                Point2(0f, 4f / 24f),
                Point2(1f, 2f / 24f),
                Point2(5f, 2f / 24f),
                Point2(7f, 16f / 24f),
                Point2(8f, 24f / 24f),
                Point2(9f, 16f / 24f),
                Point2(10f, 8f / 24f),
                Point2(17f, 12f / 24f),
                Point2(18f, 24f / 24f),
                Point2(18.5f, 24f / 24f),
                Point2(19f, 18f / 24f),
                Point2(22f, 10f / 24f),
                Point2(23f, 4f / 24f)
            )
        )

        fun getDensityCurve(): LinearInterpolator2 = densityCurve
    }

    fun createEngineer(): Man {
        val man = manFactory.createFromName("gentleman")
        man.name = "engineer"
        man.slotIndex = PersonModel.STYLE_UNIFORM
        man.isWaiting = true
        man.isSelectable = false
        man.direction = 1
        man.resetMovement()
        man.body.setArmature("Sit")
        man.body.armature.animator.play("drinkUp")
        return man
    }

    fun createPassenger(): Man {
        val man = manFactory.createByType(6)
        man.name = "passenger"
        man.isWaiting = true
        man.isSelectable = true
        man.direction = 1
        man.resetMovement()
        man.body.setArmature("Sit")
        man.body.armature.animator.play("drinkUp")
        return man
    }
}
