/*
 * Spawn source placed at the first-line area's door x and street z2. Approaches come from the
 * area's menController, and getPathPoint returns null for every fraction.
 */
package app.village

import app.man.script.Man
import app.street.SpawnSource
import app.script.MotionTween

class FirstLineGate(private val area: FirstLineArea, id: String) : SpawnSource() {
  init {
    locationId = id
    x = area.firstLineHouse.door.enterScreenPoint.toArray()[0]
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
