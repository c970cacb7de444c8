/*
 * Adds seven ResidentSprite children named house1_mc through house7_mc. Each takes the resident at
 * the same index from the table.
 */
package app.village4

import landscape2.LandscapePart

class VillageHouses : LandscapePart() {

    init {
        addResident(0)
        addResident(1)
        addResident(2)
        addResident(3)
        addResident(4)
        addResident(5)
        addResident(6)
    }

    private fun addResident(i: Int) {
        // The index is zero-based but names start at 1; for example, addResident(4) builds
        // house5_mc with the tower-tagged resident.
        addChild(ResidentSprite("house${i + 1}_mc", residents[i]))
    }

    companion object {
        /**
         * The table holds eight entries, and the init block reads indexes 0 to 6. Hours are
         * fractional: 1.25 is a quarter past one.
         */
        private val residents = arrayOf(
            ResidentInfo("Müller", 7f, 22f, true),
            ResidentInfo("Virtanen", 9f, 0f),
            ResidentInfo("Jones", 9f, 0f),
            ResidentInfo("Simths", 8f, 0.5f, true),
            ResidentInfo("Tower", 7f, 1.5f, tag = "tower"),
            ResidentInfo("Ivanovs", 10f, 1.25f, isWorking = true),
            ResidentInfo("Martin", 7.5f, 23.25f),
            ResidentInfo("Novák", 9f, 0f)
        )

    }
}
