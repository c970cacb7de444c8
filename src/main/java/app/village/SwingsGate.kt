/*
 * Spawn source at the swings house's door x and street z2. Approach scripts come from the area's
 * menController, and no path points are offered.
 */
package app.village

import app.man.script.Man
import app.street.SpawnSource
import app.script.MotionTween

class SwingsGate(private val area: SwingsArea, id: String) : SpawnSource() {
  init {
    locationId = id
    x = area.swingsHouse.door.enterScreenPoint.toArray()[0]
    road = area.street
    z = area.street.z2
  }


  override fun createActionFor(man: Man): MotionTween? {
    return area.menController.buildApproachScript(man)
  }

  override fun getPathPoint(man: Man, fraction: Float): MotionTween? {
    return null
  }

}
