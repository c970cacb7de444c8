package app.train

import app.random.WeightedSelector

/**
 * The freight table of WagonLandscape: where each load sits on a wagon, and the weighted choices
 * (wagon types, subtypes, cargos, paints) a wagon draws from when its settings leave them open.
 *
 * Positions are in wagon vector units from the wagon origin (the left end of the trolley top, y
 * growing down); WagonLandscape multiplies them by the landscape vector scale. A wagon is 257.2
 * units long.
 */
object JsonErrorMapper {
    /** A load's anchor on the wagon. */
    class Position(x: Float, y: Float) {
        private val coordinates = floatArrayOf(x, y)

        /** [x, y]; a fresh copy, so a caller can't move the table's entry. */
        fun getCoordinates(): FloatArray = coordinates.copyOf()
    }

    private val barrels = Position(14f, -46f)
    private val flatCar = Position(0f, -8f)
    private val coal = Position(10f, -52f)
    private val container = Position(6f, -104f)
    private val ntv = Position(4f, -110f)
    private val openContainer = Position(6f, -58f)
    private val sand = Position(10f, -50f)
    private val tank = Position(10f, -92f)
    private val tankLogo = Position(118f, -62f)
    private val wood = Position(12f, -60f)
    private val poles = Position(12f, -40f)

    @JvmStatic fun barrelsPosition() = barrels
    @JvmStatic fun flatCarPosition() = flatCar
    @JvmStatic fun coalPosition() = coal
    @JvmStatic fun containerPosition() = container
    @JvmStatic fun ntvPosition() = ntv
    @JvmStatic fun openContainerPosition() = openContainer
    @JvmStatic fun sandPosition() = sand
    @JvmStatic fun tankPosition() = tank
    @JvmStatic fun tankLogoPosition() = tankLogo
    @JvmStatic fun woodPosition() = wood
    @JvmStatic fun polesPosition() = poles

    /** The wagon types refresh3 builds, containers and tanks most often. */
    private val wagonTypes = WeightedSelector<String>(arrayOf(
        Pair(1f, "container"), Pair(0.6f, "tank"), Pair(0.5f, "ntv"), Pair(0.4f, "openContainer"),
        Pair(0.2f, "barrels"), Pair(0.2f, "wood")))
    /** Container paints; most containers are plain (no artwork, a random colour). */
    private val containerSubtypes = WeightedSelector<String>(arrayOf(
        Pair(1f, "plain"), Pair(0.15f, "horizon"), Pair(0.15f, "chinese"), Pair(0.15f, "sunrise"),
        Pair(0.15f, "colombos"), Pair(0.1f, "wheat"), Pair(0.1f, "bananas"), Pair(0.1f, "green")))
    private val tankSubtypes = WeightedSelector<String>(arrayOf(
        Pair(1f, "oil"), Pair(0.4f, "chem"), Pair(0.3f, "propane"), Pair(0.2f, "milk"), Pair(0.2f, "sulfuric"),
        Pair(0.15f, "water"), Pair(0.15f, "vegOil"), Pair(0.1f, "alcohol"), Pair(0.1f, "well"), Pair(0.05f, "oink")))
    /** The hazard sign a chem tank carries (a sprite key under its "chem" body). */
    private val chemCargos = WeightedSelector<String>(arrayOf(Pair(1f, "biohazard")))
    private val openContainerCargoTypes = listOf("coal", "coal", "sand", "empty")

    private val containerColors = arrayOf(0x8c2f25, 0x2d5b8c, 0x3f7a4a, 0xc9822b, 0x6e6e6e, 0x9a4a7a, 0x1f3f6f, 0xb8b09a)
    private val ntvColors = arrayOf(0x5a3a2a, 0x6a4030, 0x4a4a4a, 0x3a4a3a)
    private val chemColors = colors(0xd8d8d0 to 1f, 0xe8c040 to 0.4f, 0x5a7a9a to 0.3f)
    private val milkColors = colors(0xf0f0ea to 1f, 0xd8e4ec to 0.3f)
    private val chineseColors = colors(0xb8282a to 1f, 0x2a5a9a to 0.4f)
    private val sunriseColors = colors(0xe07a2a to 1f, 0xd8b040 to 0.5f)
    private val colombosColors = colors(0x2a6a9a to 1f, 0x1a3a6a to 0.5f)
    private val wheatColors = colors(0xd8b060 to 1f, 0xb08a40 to 0.5f)
    private val bananasColors = colors(0x2a6a3a to 1f, 0xe8c828 to 0.5f)

    private fun colors(vararg entries: Pair<Int, Float>): WeightedSelector<Int> =
        WeightedSelector(Array(entries.size) { Pair(entries[it].second, entries[it].first) })

    @JvmStatic fun wagonTypes() = wagonTypes
    @JvmStatic fun containerSubtypes() = containerSubtypes
    @JvmStatic fun tankSubtypes() = tankSubtypes
    @JvmStatic fun chemCargos() = chemCargos
    @JvmStatic fun openContainerCargoTypes(): List<String> = openContainerCargoTypes
    @JvmStatic fun containerColors() = containerColors
    @JvmStatic fun ntvColors() = ntvColors
    @JvmStatic fun chemColors() = chemColors
    @JvmStatic fun milkColors() = milkColors
    @JvmStatic fun chineseColors() = chineseColors
    @JvmStatic fun sunriseColors() = sunriseColors
    @JvmStatic fun colombosColors() = colombosColors
    @JvmStatic fun wheatColors() = wheatColors
    @JvmStatic fun bananasColors() = bananasColors
}
