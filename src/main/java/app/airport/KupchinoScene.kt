/*
 * Builds a layer of lit building windows for a landscape part and keeps its lighting in step with
 * the scene. On attach it creates a WindowLightController, adds it to the container and takes its
 * window sheet. Twenty placement methods then fill that sheet with rectangles sized by
 * scaleFactor, after which the sheet is rebuilt and the lighting is set. Each method takes an id
 * from FrameCounter and raises sheet.windowCount once per window, and a window may hold one or two
 * rectangles. Later updates refresh either all lighting or only the light source, visibility
 * starts or stops playback, and detach removes and disposes the controller.
 */
package app.airport

import app.windows.FrameCounter
import app.windows.WindowLightController
import app.windows.WindowSheet
import kotlin.math.ceil
import landscape.LandscapeDelta
import landscape.LandscapeContext
import landscape2.LandscapePart
import rs.lib.mp.pixi.PixiStage

class KupchinoScene : LandscapePart("kupchino_mc") {
  /**
   * Assigned only in onAttachSetup, so onUpdate, onVisibleChanged and onDetach must not run before
   * it.
   */
  private lateinit var lights: WindowLightController
  /**
   * The controller's own window sheet, not a separate one, so quads added here belong to the
   * controller added to the container.
   */
  private lateinit var sheet: WindowSheet

  init {
    setScale4(1500f)
  }

  private fun addStripes() {
    val step = scaleFactor
    var y = 23 * step
    val width = 22 * step
    val height = step * 1.35f
    val gap = step * 3.1999989f
    // Each stripe is its own window through the four-argument windowQuad, and rows advance by
    // height plus gap, 4.55 steps per stripe.
    repeat(20) {
      windowQuad(-10 * step, y, width, height)
      y += height + gap
    }
  }

  private fun addWideGrid() {
    val step = scaleFactor
    var y = 152 * step
    val w = 3.5f * step
    val h = 1.5f * step
    val gap = 1.0f * step
    val rowGap = 2.1f * step
    repeat(16) {
      var x = 1058.95f * step
      repeat(9) { col ->
        val id = FrameCounter.nextId()
        sheet.windowCount++
        windowQuad(id, x, y, ceil(w), ceil(h))
        // The last of the nine columns gets one rectangle instead of two, so each row has 17
        // rectangles under 9 ids.
        if (col != 8) windowQuad(id, x + w + gap, y, ceil(w), ceil(h))
        // Each column advances by 9 steps, that is two 3.5-step panes and two 1-step gaps.
        x += (w + gap) * 2
      }
      y += h + rowGap
    }
  }

  private fun addDoubleGrid() {
    val step = scaleFactor
    var y = 24.55f * step
    val w = 3.5f * step
    val h = 1.5f * step
    // the right half repeats the pattern at two fifths of the width
    val w2 = w * 2 / 5
    // With w2 at 1.4 steps and gap2 at 0.4 steps, each narrow pair advances 3.6 steps, while a
    // full pair advances 9.
    val gap = 1 * step
    val gap2 = gap * 2 / 5
    val rowGap = 2.1f * step
    repeat(35) {
      var x = 1003 * step
      repeat(5) {
        val id = FrameCounter.nextId()
        sheet.windowCount++
        windowQuad(id, x, y, ceil(w), ceil(h))
        windowQuad(id, x + w + gap, y, ceil(w), ceil(h))
        x += (w + gap) * 2
      }
      // One extra gap separates the five full-width pairs from the five narrow pairs, so each of
      // the 35 rows holds 20 rectangles under 10 ids.
      x += gap
      repeat(5) {
        val id = FrameCounter.nextId()
        sheet.windowCount++
        windowQuad(id, x, y, ceil(w2), ceil(h))
        windowQuad(id, x + w2 + gap2, y, ceil(w2), ceil(h))
        x += (w2 + gap2) * 2
      }
      y += h + rowGap
    }
  }

  private fun addNarrowGrid() {
    val step = scaleFactor
    var y = 160 * step
    val w = 3.5f * step
    val h = 1.5f * step
    val gap = 1.0f * step
    val rowGap = 2.1f * step
    repeat(15) {
      var x = 1136.95f * step
      repeat(4) {
        val id = FrameCounter.nextId()
        sheet.windowCount++
        windowQuad(id, x, y, ceil(w), ceil(h))
        windowQuad(id, x + w + gap, y, ceil(w), ceil(h))
        x += (w + gap) * 2
      }
      y += h + rowGap
    }
  }

  private fun addSixPanels() {
    val step = scaleFactor
    var y = 138.4f * step
    val w = 3.5f * step
    val h = 1.5f * step
    val gap = 1.0f * step
    val rowGap = 2.1f * step
    repeat(22) {
      var x = 1190.80f * step
      repeat(6) { col ->
        val id = FrameCounter.nextId()
        sheet.windowCount++
        windowQuad(id, x, y, ceil(w), ceil(h))
        // As in addWideGrid, the sixth column keeps only its left pane, giving 11 rectangles under
        // 6 ids per row.
        if (col != 5) windowQuad(id, x + w + gap, y, ceil(w), ceil(h))
        x += (w + gap) * 2
      }
      y += h + rowGap
    }
  }

  private fun addTwoPanels() {
    val step = scaleFactor
    var y = 149.7f * step
    val w = 3.5f * step
    val h = 1.5f * step
    val gap = 1.0f * step
    val rowGap = 2.1f * step
    repeat(21) {
      var x = 1245.15f * step
      repeat(2) {
        val id = FrameCounter.nextId()
        sheet.windowCount++
        windowQuad(id, x, y, ceil(w), ceil(h))
        windowQuad(id, x + w + gap, y, ceil(w), ceil(h))
        x += (w + gap) * 2
      }
      y += h + rowGap
    }
  }

  private fun addTallPanels() {
    val step = scaleFactor
    var y = 129 * step
    val w = 3.5f * step
    val h = 1.75f * step
    val gap = 1.0f * step
    // Here the row pitch is fixed at 4.25 steps rather than height plus gap, which leaves 2.5
    // steps between 1.75-step panes.
    val rowStep = 4.25f * step
    repeat(21) {
      var x = 1282 * step
      repeat(10) {
        val id = FrameCounter.nextId()
        sheet.windowCount++
        windowQuad(id, x, y, ceil(w), ceil(h))
        windowQuad(id, x + w + gap, y, ceil(w), ceil(h))
        x += (w + gap) * 2
      }
      y += rowStep
    }
  }

  private fun addPairedStrips() {
    val step = scaleFactor
    var y = 130f * step
    val h = 1.7f * step
    // The gap alone moves y, so it includes the 1.7-step strip height, leaving about 2.5 steps
    // clear between rows.
    val gap = step * 4.200001f
    repeat(22) {
      val id1 = FrameCounter.nextId()
      sheet.windowCount++
      windowQuad(id1, 1389f * step, y, 20.19f * step, h)
      val id2 = FrameCounter.nextId()
      sheet.windowCount++
      windowQuad(id2, 1413f * step, y, 29.15f * step, h)
      y += gap
    }
  }

  private fun addRowStrip() {
    val step = scaleFactor
    val x = 1445f * step
    var y = 162f * step
    val h = 1.25f * step
    val gap = 3.0f * step
    repeat(21) {
      // Each of the 21 rows is a single strip with its own id, placed at the same x.
      windowQuad(x, y, 45 * step, h)
      y += gap
    }
  }

  private fun addWideRowStrip() {
    val step = scaleFactor
    val x = 1492f * step
    var y = 153f * step
    val h = 1.2f * step
    val gap = 2.9500008f * step
    repeat(22) {
      windowQuad(x, y, 24 * step, h)
      y += gap
    }
  }

  private fun addPairedBlocks() {
    val step = scaleFactor
    var y = 126f * step
    val h = 1.7f * step
    val gap = step * 4.200001f
    repeat(22) {
      val id1 = FrameCounter.nextId()
      sheet.windowCount++
      windowQuad(id1, 1519f * step, y, 14.4f * step, h)
      val id2 = FrameCounter.nextId()
      sheet.windowCount++
      windowQuad(id2, 1536f * step, y, 20.8f * step, h)
      y += gap
    }
  }

  private fun addSmallRows() {
    val step = scaleFactor
    var y = 2.5f * step
    val w = 18.75f * step
    val h = step * 1.35f
    val gap = step * 3.2000003f
    repeat(8) {
      // Eight strips at a fixed x near the left edge, from y of 2.5 steps downward.
      windowQuad(111 * step, y, w, h)
      y += h + gap
    }
  }

  private fun addCounterStrip() {
    val step = scaleFactor
    val x = 1573f * step
    var y = 142f * step
    val h = 1.7f * step
    val gap = 4.0999985f * step
    repeat(19) {
      windowQuad(x, y, 17 * step, h)
      y += gap
    }
  }

  private fun addFrames() {
    val step = scaleFactor
    var y = 35.899998f * step
    val w = 3.5f * step
    val h = step * 2.0f
    val gap = step * 1.0f
    val rowGap = step * 2.1f
    repeat(21) {
      var x = 308.9f * step
      // Pane sizes are used as is, without ceil, so edges can land on fractional positions, and
      // the third column has a single pane.
      repeat(3) { col ->
        val id = FrameCounter.nextId()
        sheet.windowCount++
        windowQuad(id, x, y, w, h)
        if (col != 2) windowQuad(id, x + w + gap, y, w, h)
        x += (w + gap) * 2
      }
      y += h + rowGap
    }
  }

  private fun addBlockRows() {
    val step = scaleFactor
    var y = 76.65f * step
    val w = 3.5f * step
    val h = 1.5f * step
    val gap = 1.0f * step
    val rowGap = 2.1f * step
    repeat(12) {
      var x = 458.05f * step
      repeat(3) { col ->
        sheet.windowCount++
        val id = FrameCounter.nextId()
        windowQuad(id, x, y, ceil(w), ceil(h))
        if (col != 2) windowQuad(id, x + w + gap, y, ceil(w), ceil(h))
        x += (w + gap) * 2
      }
      y += h + rowGap
    }
  }

  private fun addPairedPanels() {
    val step = scaleFactor
    var y = 131.85f * step
    val w = 3.5f * step
    val h = step * 1.5f
    val gap = step * 1.0f
    val rowGap = step * 2.1f
    repeat(5) {
      var x = 774.1f * step
      repeat(6) {
        val id = FrameCounter.nextId()
        sheet.windowCount++
        windowQuad(id, x, y, w, ceil(h))
        windowQuad(id, x + w + gap, y, w, ceil(h))
        x += (w + gap) * 2
      }
      y += h + rowGap
    }
  }

  private fun addSplitRows() {
    val step = scaleFactor
    var y = 123.5f * step
    val w = 3.5f * step
    val h = step * 1.5f
    val gap = step * 1.0f
    val rowGap = step * 2.1f
    repeat(18) {
      var x = 951.4f * step
      repeat(2) { col ->
        val id = FrameCounter.nextId()
        sheet.windowCount++
        windowQuad(id, x, y, w, ceil(h))
        // The second column has one pane, giving three rectangles under two ids per row.
        if (col != 1) windowQuad(id, x + w + gap, y, w, ceil(h))
        x += (w + gap) * 2
      }
      y += h + rowGap
    }
  }

  private fun addSideRows() {
    val step = scaleFactor
    var y = 114.55f * step
    val w = 3.5f * step
    val h = 1.5f * step
    val gap = 1.0f * step
    val rowGap = 2.1f * step
    repeat(21) {
      // x is the same on every row, so this is a single column of pane pairs.
      val x = step * 965.6f
      val id = FrameCounter.nextId()
      sheet.windowCount++
      windowQuad(id, x, y, ceil(w), ceil(h))
      windowQuad(id, x + w + gap, y, ceil(w), ceil(h))
      y += h + rowGap
    }
  }

  private fun addMediumGrid() {
    val step = scaleFactor
    var y = 114.55f * step
    val w = 3.5f * step
    val h = 1.5f * step
    val gap = 1.0f * step
    val rowGap = 2.1f * step
    repeat(10) {
      var x = 975.90f * step
      repeat(3) {
        val id = FrameCounter.nextId()
        sheet.windowCount++
        windowQuad(id, x, y, ceil(w), ceil(h))
        windowQuad(id, x + w + gap, y, ceil(w), ceil(h))
        x += (w + gap) * 2
      }
      y += h + rowGap
    }
  }

  private fun addLargeGrid() {
    val step = scaleFactor
    var y = 152 * step
    val w = 3.5f * step
    val h = 1.5f * step
    val gap = 1.0f * step
    val rowGap = 2.1f * step
    repeat(16) {
      var x = 975.80f * step
      // Unlike addWideGrid, every one of the nine columns has both panes, giving 18 rectangles per
      // row.
      repeat(9) {
        val id = FrameCounter.nextId()
        sheet.windowCount++
        windowQuad(id, x, y, ceil(w), ceil(h))
        windowQuad(id, x + w + gap, y, ceil(w), ceil(h))
        x += (w + gap) * 2
      }
      y += h + rowGap
    }
  }

  /** Adds a single window with an id of its own and counts it on the sheet. */
  private fun windowQuad(x: Float, y: Float, w: Float, h: Float) {
    val id = FrameCounter.nextId()
    sheet.windowCount++
    windowQuad(id, x, y, w, h)
  }

  /**
   * Every rectangle reaches the sheet through here, and rectangles added with one id are what the
   * callers count as one window.
   */
  private fun windowQuad(id: Int, x: Float, y: Float, w: Float, h: Float) {
    sheet.addWindowQuad(id, x, y, w, h)
  }

  private fun refreshLights() {
    // Moment and location are set before the light source, because refreshLightSource ends by
    // pushing the air vector to the same controller.
    lights.setMoment(context.moment)
    lights.setLocation(context.location.info)
    refreshLightSource()
  }

  private fun refreshLightSource() {
    val root = container
    // The snow clip is tinted only when a body clip exists, and the ground colour then goes to the
    // body, or to the whole container when no body is found.
    val body = root.getChildByNameOrNull("body_mc")?.also { _ ->
      root.getChildByNameOrNull("snow_mc")?.let { applyTint(it, 1500f, "snow") }
    }
    val source = body ?: root
    applyGround(source, 1500f)
    // A shared scratch vector from the current stage is filled by findColorTransform and handed to
    // the controller in the next step.
    val temp = PixiStage.current().scratchVectorA
    context.findColorTransform(temp, 1500f, "light")
    lights.setAirVector(temp)
  }

  override fun onUpdate(delta: LandscapeDelta) {
    // The when picks only the first true branch, so a full update calls refreshLights, which
    // already includes refreshLightSource and does not repeat it.
    when {
      delta.all -> refreshLights()
      delta.light -> refreshLightSource()
    }
  }

  override fun onVisibleChanged(visible: Boolean) {
    lights.setPlay(visible)
  }

  override fun onAttachSetup() {
    lights = WindowLightController(capacity = 2731).also { child ->
      child.name = "Kupchino"
      container.addChild(child)
      // The sheet gets the controller's name and must be assigned here, before the placement calls
      // that read it.
      sheet = child.windowSheet.also { it.name = child.name }
    }
    addStripes()
    addSmallRows()
    addFrames()
    addBlockRows()
    addPairedPanels()
    addSplitRows()
    addSideRows()
    addMediumGrid()
    addLargeGrid()
    addWideGrid()
    addDoubleGrid()
    addNarrowGrid()
    addSixPanels()
    addTwoPanels()
    addTallPanels()
    addPairedStrips()
    addRowStrip()
    addWideRowStrip()
    addPairedBlocks()
    addCounterStrip()
    // The rebuild comes after all twenty placement methods, so every added rectangle is in the
    // sheet before lighting is applied.
    sheet.rebuild()
    refreshLights()
  }

  override fun onDetach() {
    // The controller is taken out of the container before it is disposed, and this assumes
    // onAttachSetup has run and set lights.
    container.removeChild(lights)
    lights.dispose()
  }

  companion object {
  }
}
