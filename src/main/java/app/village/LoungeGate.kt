/*
 * Spawn source at the lounge house's door x and street z2. It asks the area's menController for
 * approach scripts and returns null for path points.
 */
package app.village

import app.man.script.Man
import app.street.SpawnSource
import app.script.MotionTween

class LoungeGate(private val area: LoungeArea, id: String) : SpawnSource() {
  init {
    locationId = id
    x = area.house.door.enterScreenPoint.toArray()[0]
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
