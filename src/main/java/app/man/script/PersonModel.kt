package app.man.script

import app.core.Log2
import app.random.RandomUtils
import app.street.creature.CreatureContext
import text.CharClass
import math.MathUtil
import cafe.SitDrinkBehavior
import kotlin.random.Random
import rs.lib.mp.pixi.PixiEvent
import yo.lib.mp.model.YoModel

open class PersonModel(creatureContext: CreatureContext) : Man(creatureContext) {
    init {
        val armatureFactory = creatureContext.armatureFactoryCollection.getArmatureFactory("gentleman")
        armatureFactory.useFlatBuffers = true
        this.attachBody(WinterCharacterBuilder(this, armatureFactory))
        // Fills "man_react-01" through "man_react-14".
        val sounds: Array<String> = Array(14) { "" }
        for (i in 0..13) {
            sounds[i] = "man_react-" + CharClass.padTwoDigits((i + 1))
        }
        this.sounds = sounds
        this.isBusy = true
    }

    /** True for a man a manager steers (Moroz and Claus) rather than the crowd logic. */
    var becameControlled = false

    /** False keeps the man from setting off on a route of his own. */
    var autoWalk = true

    /** This man's roll of a hundred-sided die, taken once when he is made. */
    val random: Int = Random.nextInt(100)

    /** Whether the roll gives this man his kind's rare look; a plain gentleman never has one. */
    open fun isSpecialRandom(): Boolean = false

    private fun updateMoodWeights(temperature: Float) {
        val weights = FloatArray(WEIGHT_COUNT)
        weights[WEIGHT_CALM] = if (this.isWaiting) 0f else MathUtil.mapRange(temperature, 15f, 22f, 1f, 0f) * 0.5f
        // Slot 0 takes 0.9 minus the calm weight, so the two always sum to 0.9; waiting zeroes
        // calm and bored.
        weights[0] = 0.9f - weights[WEIGHT_CALM]
        weights[WEIGHT_BORED] = if (this.isWaiting) 0f else 0.1f
        // Happy and sad always get equal weight.
        weights[WEIGHT_HAPPY] = MathUtil.mapRange(temperature, 20f, 25f, 0f, 1f) * 0.1f
        weights[WEIGHT_SAD] = MathUtil.mapRange(temperature, 20f, 25f, 0f, 1f) * 0.1f
        weights[WEIGHT_SHY] = 0.05f
        weights[WEIGHT_PROUD] = 0.05f
        // The array holds WEIGHT_COUNT slots, so the pick never reaches the STATE_ values.
        this.slotIndex = RandomUtils.weightedIndex(weights)
    }

    override fun onStateChanged() {
        if (script !is SitDrinkBehavior) {
            Log2.logSevere("Man.doToast(), myScript is not ManCafeScript, skipped")
            return
        }
        val cafeScript = script as SitDrinkBehavior
        cafeScript.tryDrinkUp()
    }

    override fun resetMovement() {
        // Singing keeps its own flags and skips the speed and mood reroll below.
        if (this.slotIndex == STATE_SING) {
            this.isSelectable = false
            this.canWalk = true
            this.canTap = false
            if (YoModel.licenseManager.isRussiaAccountEstimation) {
                this.sounds = arrayOf("kalinka")
            }
            super.resetMovement()
            return
        }
        if (this.isSelectable) {
            // Selectable men walk at baseSpeed times 1 to 1.1.
            this.speed = (this.baseSpeed * (1 + Random.nextFloat() * 0.1f))
        }
        val temperature = this.weather.temperature.value
        if (temperature.isNaN()) {
            Log2.logSevere("Gentleman temperature is NaN")
        }
        // The mood is rolled only while slot 0 is set, so an earlier pick or state is kept.
        if (this.slotIndex == 0) {
            this.updateMoodWeights(temperature)
        }
        super.resetMovement()
    }

    override fun doTap(e: PixiEvent) {
        if (this.slotIndex == STATE_SING) {
            this.playSound()
            // A tap while in the singing state sings for twice the base duration.
            this.setDuration(250f * 2)
            this.startBounce()
            return
        }
        super.doTap(e)
    }

    companion object {
        private var id = 1

        @JvmField
        val WEIGHT_CALM: Int
        @JvmField
        val WEIGHT_HAPPY: Int
        @JvmField
        val WEIGHT_SAD: Int
        @JvmField
        val WEIGHT_BORED: Int
        @JvmField
        val WEIGHT_SHY: Int
        @JvmField
        val WEIGHT_PROUD: Int
        // size of the mood weight array
        private val WEIGHT_COUNT: Int
        @JvmField
        val STATE_SING: Int
        @JvmField
        val STATE_SLEEP: Int
        @JvmField
        val STATE_WALK: Int

        /**
         * The order matters: the weights take ids 1 to 6, WEIGHT_COUNT becomes 7 and the states
         * start at 7, so no state equals a mood index.
         */
        init {
            WEIGHT_CALM = id++
            WEIGHT_HAPPY = id++
            WEIGHT_SAD = id++
            WEIGHT_BORED = id++
            WEIGHT_SHY = id++
            WEIGHT_PROUD = id++
            WEIGHT_COUNT = id
            STATE_SING = id++
            STATE_SLEEP = id++
            STATE_WALK = id++
        }

        /**
         * Dress styles, kept in Man.slotIndex: 0 (a plain gentleman) lets the appearance builder
         * pick clothes by the weather; the others fix the outfit, and the last three are costumes.
         */
        /** The roll of [random] that gives a rare look. */
        const val SPECIAL_RANDOM = 0

        const val GENTLEMAN = 0
        const val STYLE_CLASSIC = 1
        const val STYLE_MILITARY = 2
        const val STYLE_SAILOR = 3
        const val STYLE_SUIT = 4
        const val STYLE_DARK = 5
        const val STYLE_UNIFORM = 6
        const val STYLE_BEAR = 7
        const val STYLE_MOROZ = 8
        const val STYLE_CLAUS = 9
        const val MOROZ = STYLE_MOROZ
        const val CLAUS = STYLE_CLAUS
    }
}
