/*
 * Defines one cafe chair as a street spawn point. It stores world coordinates, screen coordinates
 * and a facing direction. It hands out ManCafeEntranceScript instances in mode 3 or mode 4. On
 * direct entry it seats the man, marks itself active and starts SitDrinkBehavior.
 */
package cafe

import app.man.script.Man
import app.street.SpawnSource
import app.street.Street
import app.script.MotionTween
import app.core.Log2

class CafeChairLocation(
	id: String,
	street: Street,
	x: Float,
	z: Float,
	screenPosX: Float,
	screenPosY: Float,
	direction: Int,
) : SpawnSource() {
	lateinit var cafe: CafeManager
	lateinit var table: CafeTable
	var occupant: Man? = null
	var screenX = 0f
	var screenY = 0f


	init {
		this.locationId = id
		this.road = street
		this.x = x
		this.z = z
		screenX = screenPosX
		screenY = screenPosY
		this.direction = direction
	}

	override fun createActionFor(man: Man): MotionTween? {
		return ManCafeEntranceScript(man, this, 3)
	}

	override fun getPathPoint(man: Man, t: Float): MotionTween {
		return ManCafeEntranceScript(man, this, 4)
	}

	/**
	 * Seats the man at once, with no walk. A chair that is already active is only logged, not
	 * refused, and is marked active again.
	 */
	override fun onEnter(man: Man) {
		if (isActive) {
			Log2.error("CafeChairLocation.add(), chair is busy, id=" + locationId)
		}
		man.direction = direction
		man.worldZ = z
		man.setScreenX(screenX)
		man.setScreenY(screenY)
		man.runScript(SitDrinkBehavior(man, this))
		isActive = true
		man.setOnBike(true)
		man.setUmbrellaEnabled(true)
		man.canWalk = false
	}
}
