/*
 * Provides a house building part whose artwork follows the landscape's region. When the sprite
 * tree preload succeeds, reflectCulture() picks the house clip for the current region, and the
 * part subscribes to region changes. Each change swaps the clip in place if it is already shown.
 * createDisplayObject() wraps the chosen clip, so it relies on the preload having set content
 * first.
 */
package app.village.house

import building.BuildingPart
import app.core.Log2
import parts.ExtraPart
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.task.Task2
import app.landscape4.RegionTracker as CultureController
import app.landscape4.WinterLandscape

class VillageHousePart(
  scale: Float
) : BuildingPart("house", scale) {
  lateinit var door: VillageHouseRoom
  lateinit var houseMc: DisplayObjectContainer
  lateinit var spriteTree: SpriteTree

  override fun doDetach() {
    super.doDetach()
    if (isLoaded()) {
      hostLandscape.regionTracker.getRegionChangeEvent().remove(this::onCultureChange)
    }
  }

  override fun addChildParts() {
    super.addChildParts()
    val part = ExtraPart(getDistance())
    part.y = 51f
    part.z = 0.0f
    addPart(part)
  }

  /**
   * Only room w2 gets a VillageHouseRoom, which is kept as door; w4 is created empty.
   */
  override fun createRooms() {
    getRooms().createRoom("w1")
    val room = getRooms().createRoom("w2")
    door = VillageHouseRoom(room)
    room.attachPart(door)
    getRooms().createRoom("w3")
    getRooms().createEmptyRoom("w4")
  }

  override fun onContentReady() {
    super.onContentReady()
    // Removes the house art's own door clip, if present, once content is ready.
    val doorMc = getContainer().getChildByNameOrNull("door")
    if (doorMc != null) {
      getContainer().removeChild(doorMc)
    }
  }


  override fun createDisplayObject(): DisplayObject {
    val container = DisplayObjectContainer()
    // checkNotNull throws IllegalStateException if reflectCulture has not yet chosen a clip.
    container.addChild(checkNotNull(content))
    return container
  }

  override fun createPreloadTask(): Task2 {
    return SpriteTreeDiskLoadTask(
      getLoader(),
      getHostLandscape().getResourcePath() + "/house",
      4
    )
  }

  override fun onPreloadFinish(preloadTask: Task2) {
    // On failure nothing is set up: spriteTree stays uninitialized and no region listener is
    // added.
    if (!preloadTask.isSuccess()) return
    spriteTree = (preloadTask as SpriteTreeDiskLoadTask).spriteTree as SpriteTree
    reflectCulture()
    hostLandscape.regionTracker.getRegionChangeEvent().add(this::onCultureChange)

  }

  override fun doUpdateColorTransform(roofTransform: FloatArray, snowTransform: FloatArray, flag: Boolean) {
    val roofTop = getContainer().getChildByNameOrNull("roof_top")
    if (roofTop != null) {
      roofTop.setColorTransform(roofTransform)
    }
    val snowTop = getContainer().getChildByNameOrNull("snow_top")
    if (snowTop != null) {
      // Roof snow shows only in the winter season. Its snow color transform is computed for the
      // part's distance.
      snowTop.isVisible = getSeasonId() == "winter"
      if (snowTop.isVisible) {
        val destColorTransform = snowTop.requestColorTransform()
        getContext().computeColorTransform(destColorTransform, getDistance(), "snow")
        snowTop.applyColorTransform()
      }
    }
  }

  private val hostLandscape
    get() = getHostLandscape() as WinterLandscape

  private fun onCultureChange(event: CultureController) {
    reflectCulture()
  }

  private fun reflectCulture() {
    val region = hostLandscape.regionTracker.getRegion()
    Log2.i("reflectCulture(), $region")
    // This when is used as a value, so it must cover every region; a new region needs a branch
    // here.
    val typeName = when (region) {
      CultureController.Region.RUSSIA, CultureController.Region.CIS -> "VillageHouse"
      CultureController.Region.WEST -> "WesternHouse"
    }
    houseMc = spriteTree.getDisplayObject(typeName) as DisplayObjectContainer
    val oldMc = content
    content = houseMc
    // The first call only sets content for createDisplayObject. Later calls replace the old clip
    // in its parent and re-attach content so the new house shows at once. If the old clip has no
    // parent, only content changes.
    if (oldMc != null) {
      val parent = oldMc.parent
      if (parent != null) {
        releaseContent()
        parent.removeChild(oldMc)
        parent.addChild(houseMc)
        attachContent(houseMc)
      }
    }
  }
}
