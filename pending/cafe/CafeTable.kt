package cafe

import app.man.script.Man

class CafeTable(name: String) {
	/**
	 * Landscape clip name
	 */
	private val tableName: String = name

	val chairs = ArrayList<CafeChairLocation>()

	/**
	 * Number of chairs with non-null occupant
	 */
	val occupiedCount: Int
		get() {
			var result = 0
			for (chair in chairs) {
				if (chair.occupant != null) result++
			}
			return result
		}

	val name: String
		get() = tableName

	/**
	 * Every chair other than the one holding toastMan must have an occupant, otherwise this
	 * throws.
	 */
	fun removeOccupantsExcept(toastMan: Man) {
		for (i in chairs.indices) {
			val chair = chairs[i]
			val occupant = chair.occupant
			if (occupant !== toastMan) {
				// An empty chair ends the loop with an exception, so occupants on later chairs do
				// not leave.
				if (occupant == null) throw IllegalStateException("Required value was null.")
				occupant.refreshState()
			}
		}
	}
}
