/*
 * Drives the door and TV of one house room. attach() subscribes to the room light, sets up the
 * door and shows a TV program. Light switches and setLightOn() refresh which door back is visible
 * and which one takes taps. detach() removes the tap handler and the subscription.
 */
package app.village.house

import app.random.RandomUtils.randomWeightedIndex
import app.ui3.TapListener
import building.RoomPart
import house.room.SceneLayer
import kotlin.random.Random
import app.core.Log2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiEvent

class VillageHouseRoom(room: SceneLayer) : RoomPart(room) {

  private val doorBackDay get() = house.getChildByName("door_back_day")
  private val doorBackNight get() = house.getChildByName("door_back_night")

  private var currentDoor: DisplayObject? = null

  private val house get() = (room.getBuilding() as VillageHousePart).getContainer()

  private val door
    get() = getLandscapePart().getContentContainer()?.getChildByName("door")

  companion object {
    private val tvProgramNames = arrayOf("news", "movie", "football", "noise", "pause")

    enum class TvProgram {
      NEWS,
      MOVIE,
      FOOTBALL,
      NOISE,
      PAUSE,
      SHOW_COUNT,
    }
  }

  private val tvScreen: DisplayObjectContainer
    get() = house.getChildByName("tv_screen") as DisplayObjectContainer
  private val touchHandler = TapListener()

  private fun onRoomLightSwitch(value: Any?) {
    updateDoor()
    updateLight()
  }

  private var lightOn = false

  /**
   * Writes the weights on every call in TvProgram order, which matches tvProgramNames, so the
   * chosen index maps straight to a name. News is twice as likely as movie or football.
   */
  private fun pickProgram(): String {
    weights[TvProgram.NEWS.ordinal] = 0.4f
    weights[TvProgram.MOVIE.ordinal] = 0.2f
    weights[TvProgram.FOOTBALL.ordinal] = 0.2f
    weights[TvProgram.NOISE.ordinal] = 0.05f
    weights[TvProgram.PAUSE.ordinal] = 0.05f
    val index = randomWeightedIndex(weights)
    return tvProgramNames[index]
  }

  /**
   * Sized by SHOW_COUNT's ordinal, which is 5, giving one slot per program.
   */
  private val weights = FloatArray(TvProgram.SHOW_COUNT.ordinal)


  fun setLightOn(value: Boolean) {
    if (lightOn == value) return
    lightOn = value
    updateDoor()
  }

  /**
   * The front door shows only when the room light is on and setLightOn(true) was called. The night
   * back shows with the light on, the day back with it off.
   */
  private fun updateDoor() {
    val lightExists = room.light.isOn
    door?.isVisible = lightExists && lightOn
    doorBackNight.isVisible = lightExists
    doorBackDay.isVisible = !lightExists
    // Detaches the handler before re-attaching it, so only the door back now shown reacts to taps.
    if (currentDoor != null) {
      touchHandler.detach()
    }
    currentDoor = if (lightExists) doorBackNight else doorBackDay
    currentDoor?.isInteractive = true
    touchHandler.attach(currentDoor!!, doorTapListener)
  }

  private fun showProgram(s: String?) {
    val tvScreen = tvScreen
    // Shows only the child whose name equals s; passing null hides all of them.
    for (i in 0 until tvScreen.children.size) {
      val mc = tvScreen.getChildAt(i)
      mc.isVisible = s == mc.name
    }
  }

  override fun attach() {
    super.attach()
    room.light.onSwitch.add(this::onRoomLightSwitch)
    updateDoor()
    // About 70% of attaches show a program; the rest leave a blank screen.
    if (Random.nextFloat() > 0.3f) {
      val program = pickProgram()
      showProgram(program)
    } else {
      showProgram(null)
    }
  }

  override fun detach() {
    if (currentDoor != null) {
      touchHandler.detach()
    }
    // Undoes the subscription from attach so the removed room no longer reacts to light switches.
    room.light.onSwitch.remove(this::onRoomLightSwitch)
    super.detach()
  }

  override fun updateLight() {
    door?.setColorTransform(lightColorTransform);
    // Only the day door back uses the plain colorTransform; the others take the light transform.
    doorBackDay.setColorTransform(colorTransform)
    doorBackNight.setColorTransform(lightColorTransform);
    tvScreen.setColorTransform(lightColorTransform);
  }

  private val doorTapListener = DoorTapListener()

  private class DoorTapListener : TapListener.TapHandler() {
    override fun onTap(e: PixiEvent) {
      Log2.i("Door.onTap()")
    }
  }
}
