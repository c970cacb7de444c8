/*
 * Lights the windows of a landscape scene's buildings. On attach it creates a window light
 * controller, hangs it under the scene's body container and fills the controller's sheet with one
 * quad per window, using a grid routine per building. Each routine walks rows and columns from a
 * top-left corner, multiplying scene units by scaleFactor, counting a room and taking a fresh id
 * for every quad. Once every quad is added, the sheet is rebuilt and the lights are synced to the
 * current moment and location. Later landscape deltas choose between that full refresh and a
 * light-only refresh, and detaching removes and disposes the controller.
 */
package app.scene2

import landscape.LandscapeDelta
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiStage
import app.windows.FrameCounter
import app.windows.WindowLightController
import app.windows.WindowSheet
import yo.lib.mp.model.location.moment.MomentModelDelta
import kotlin.math.ceil

/**
 * lights and sheet are lateinit and first assigned in onAttachSetup, so onUpdate or
 * onVisibleChanged reaching them before the first attach throws
 * UninitializedPropertyAccessException.
 */
class OzerkiScene(path: String) : LandscapePart(path) {
    private lateinit var lights: WindowLightController
    /**
     * The controller's own windowSheet, cached so that every grid routine writes its quads
     * straight into it.
     */
    private lateinit var sheet: WindowSheet
    /**
     * baseX and baseY are added to the unscaled offsets of the grids from placeGridAt312 through
     * placeGridAt1462; placeGridAt7, 77, 131, 250, 1503, 1583 and 1656 use absolute units instead.
     * For example, placeGridAt312 starts at 296 + 16.35 = 312.35 units.
     */
    private val baseX = 296
    private val baseY = 58

    init {
        // The same 1200f value is passed again to applyTint, applyGround and renderLayer in
        // updateSnowAndLights.
        setScale4(1200f)
        this.setPseudoZ(1200f)
    }

    // Each placeGridAt* function lays out the lit windows of one building;
    // the suffix is the building's left edge in unscaled scene units.

    private fun placeGridAt312() {
        // Corner and size are converted to scaled units once, so every later step adds
        // already-scaled amounts.
        var gx = (baseX + 16.35f) * this.scaleFactor
        var gy = (baseY + 26.25f) * this.scaleFactor
        var ww = 10.55f * this.scaleFactor
        var wh = 6.45f * this.scaleFactor
        // The gap is the next window's left edge minus this window's right edge: 327.2 - 312.35 -
        // 10.55 = 4.3 units, giving a column pitch of 14.85. The row gap works out the same way:
        // 100.25 - 90.7 = 9.55, for a row pitch of 16.
        var gxStep = (baseX + 31.2f) * this.scaleFactor - (gx + ww)
        var gyStep = (baseY + 42.25f) * this.scaleFactor - (gy + wh)
        var beginX = gx
        for (row in 0..3) {
            // Each row restarts at the saved left edge, so the grid is a plain 4 by 3 block of 12
            // windows.
            gx = beginX
            for (col in 0..2) {
                // roomCount grows by one for each quad, 598 over all grids together.
                sheet.roomCount++
                var id = FrameCounter.nextId()
                // Only width and height are rounded up. Positions keep their fractional values, so
                // rounding error does not build up along a row.
                this.sheet.addWindowQuad(id, gx, gy, ceil(ww), ceil(wh))
                gx += ww + gxStep
            }

            gy += wh + gyStep
        }
    }

    private fun placeGridAt901() {
        var gx = (baseX + 605.2f) * this.scaleFactor
        var gy = (baseY + 53.35f) * this.scaleFactor
        var ww = 7.575f * this.scaleFactor
        var wh = 4.6f * this.scaleFactor
        // Windows come in touching pairs, so the gap subtracts two widths: 621.7 - 605.2 - 15.15 =
        // 1.35 units. That gives a pair pitch of 16.5. The row pitch is 4.6 + 4.95 = 9.55.
        var gxStep = (baseX + 621.7f) * this.scaleFactor - (gx + ww * 2)
        var gyStep = (baseY + 62.9f) * this.scaleFactor - (gy + wh)
        var beginX = gx
        for (row in 0..2) {
            gx = beginX
            for (col in 0..5) {
                sheet.roomCount++
                var id = FrameCounter.nextId()
                this.sheet.addWindowQuad(id, gx, gy, ceil(ww), ceil(wh))
                gx += ww
                // The gap is added only after the second window of each pair: columns 0 and 1
                // touch, then there is a gap, then columns 2 and 3, and so on. Three rows of six
                // make 18 windows.
                if ((col + 1)  % 2 == 0) {
                    gx += gxStep
                }

            }

            gy += wh + gyStep
        }

        // The second block reuses gy from where the first block stopped, 53.35 + 3 * 9.55 = 82.0
        // units below baseY. beginX is reused here as the moving cursor across the row.
        gx = (baseX + 621.7f) * this.scaleFactor
        var cols = 4
        for (row in 0..6) {
            beginX = gx
            var loc = 0

            while(loc < cols) {
                sheet.roomCount++
                var id = FrameCounter.nextId()
                this.sheet.addWindowQuad(id, beginX, gy, ceil(ww), ceil(wh))
                beginX += ww
                loc++
                if (loc  % 2 == 0) {
                    beginX += gxStep
                }
            }

            gy += wh + gyStep
            if (row == 0) {
                // Only the first row of this block sits at 82.0. gy then jumps to 94.85, and rows
                // 1 to 6 follow at the 9.55 pitch.
                gy = (baseY + 94.85f) * this.scaleFactor
            }

            // From row 3 on, each row starts one pair pitch further right (638.2 = 621.7 + 16.5)
            // and holds only one pair. The block adds 3 * 4 + 4 * 2 = 20 windows, 38 in all for
            // this building.
            if (row == 2){
                gx = (baseX + 638.2f) * this.scaleFactor
                cols = 2
            }
        }

    }

    private fun placeGridAt961() {
        var gx = (baseX + 665.05f) * this.scaleFactor
        var gy = (baseY + 69.45f) * this.scaleFactor
        var ww = 9.74f * this.scaleFactor
        var wh = 5.58f * this.scaleFactor
        // A zero gap makes the five columns touch. The row pitch is 77.05 - 69.45 = 7.6 units, and
        // 8 rows of 5 give 40 windows.
        var gxStep = 0f
        var gyStep = (baseY + 77.05f) * this.scaleFactor - (gy + wh)
        var beginX = gx
        for (row in 0..7) {
            gx = beginX
            for (col in 0..4) {
                sheet.roomCount++
                var id = FrameCounter.nextId()
                this.sheet.addWindowQuad(id, gx, gy, ceil(ww), ceil(wh))
                gx += ww + gxStep
            }

            gy += wh + gyStep
        }

    }

    private fun placeGridAt1042() {
        var gx = (baseX + 746.8f) * this.scaleFactor
        var gy = (baseY + 29.5f) * this.scaleFactor
        var ww = 13.3f * this.scaleFactor
        var wh = 4.6f * this.scaleFactor
        // Column pitch is 765.5 - 746.8 = 18.7 units and row pitch is 40.95 - 29.5 = 11.45, for 18
        // windows in 6 rows.
        var gxStep = (baseX + 765.5f) * this.scaleFactor - (gx + ww)
        var gyStep = (baseY + 40.95f) * this.scaleFactor - (gy + wh)
        var beginX = gx
        for (row in 0..5) {
            gx = beginX
            for (col in 0..2) {
                sheet.roomCount++
                var id = FrameCounter.nextId()
                this.sheet.addWindowQuad(id, gx, gy, ceil(ww), ceil(wh))
                gx += ww + gxStep
            }

            gy += wh + gyStep
        }

    }

    private fun placeGridAt1107() {
        var gx = (baseX + 811.45f) * this.scaleFactor
        var gy = (baseY + 48.5f) * this.scaleFactor
        var ww = 11.96f * this.scaleFactor
        var wh = 5.58f * this.scaleFactor
        // The columns touch, the row pitch is 7.6 units, and 8 by 5 makes 40 windows.
        var gxStep = 0f
        var gyStep = (baseY + 56.1f) * this.scaleFactor - (gy + wh)
        var beginX = gx
        for (row in 0..7) {
            gx = beginX
            for (col in 0..4) {
                sheet.roomCount++
                var id = FrameCounter.nextId()
                this.sheet.addWindowQuad(id, gx, gy, ceil(ww), ceil(wh))
                gx += ww + gxStep
            }

            gy += wh + gyStep
        }

    }

    private fun placeGridAt1202() {
        var gx = (baseX + 906.95f) * this.scaleFactor
        var gy = (baseY + 50.15f) * this.scaleFactor
        var ww = 8.76f * this.scaleFactor
        var wh = 3.15f * this.scaleFactor
        var gxStep = 0f
        // Row pitch is 56.7 - 50.15 = 6.55 units over 8 rows of 5 touching windows, 40 in all.
        var gyStep = (baseY + 56.7f) * this.scaleFactor - (gy + wh)
        var beginX = gx
        for (row in 0..7) {
            gx = beginX
            for (col in 0..4) {
                sheet.roomCount++
                var id = FrameCounter.nextId()
                this.sheet.addWindowQuad(id, gx, gy, ceil(ww), ceil(wh))
                gx += ww + gxStep
            }

            gy += wh + gyStep
        }

    }

    private fun placeGridAt1255() {
        var gx = (baseX + 959.25f) * this.scaleFactor
        var gy = (baseY + 16.45f) * this.scaleFactor
        var ww = 8.6375f * this.scaleFactor
        var wh = 5.45f * this.scaleFactor
        var gxStep = 0f
        // Row pitch is 27.8 - 16.45 = 11.35 units. Six rows of four touching windows give 24.
        var gyStep = (baseY + 27.8f) * this.scaleFactor - (gy + wh)
        var beginX = gx
        for (row in 0..5) {
            gx = beginX
            for (col in 0..3) {
                sheet.roomCount++
                var id = FrameCounter.nextId()
                this.sheet.addWindowQuad(id, gx, gy, ceil(ww), ceil(wh))
                gx += ww + gxStep
            }

            gy += wh + gyStep
        }

    }

    private fun placeGridAt1298() {
        // Same window size, pitch and 6 by 4 shape as placeGridAt1255, shifted 43.55 units right.
        var gx = (baseX + 1002.8f) * this.scaleFactor
        var gy = (baseY + 16.45f) * this.scaleFactor
        var ww = 8.6375f * this.scaleFactor
        var wh = 5.45f * this.scaleFactor
        var gxStep = 0f
        var gyStep = (baseY + 27.8f) * this.scaleFactor - (gy + wh)
        var beginX = gx
        for (row in 0..5) {
            gx = beginX
            for (col in 0..3) {
                sheet.roomCount++
                var id = FrameCounter.nextId()
                this.sheet.addWindowQuad(id, gx, gy, ceil(ww), ceil(wh))
                gx += ww + gxStep
            }

            gy += wh + gyStep
        }

    }

    private fun placeGridAt1339() {
        var gx = (baseX + 1043.7f) * this.scaleFactor
        var gy = (baseY + 57.7f) * this.scaleFactor
        var ww = 10.55f * this.scaleFactor
        var wh = 6.45f * this.scaleFactor
        // Same window size and pitches as placeGridAt312 (14.85 across, 16 down), giving 12
        // windows.
        var gxStep = (baseX + 1058.55f) * this.scaleFactor - (gx + ww)
        var gyStep = (baseY + 73.7f) * this.scaleFactor - (gy + wh)
        var beginX = gx
        for (row in 0..3) {
            gx = beginX
            for (col in 0..2) {
                sheet.roomCount++
                var id = FrameCounter.nextId()
                this.sheet.addWindowQuad(id, gx, gy, ceil(ww), ceil(wh))
                gx += ww + gxStep
            }

            gy += wh + gyStep
        }

    }

    private fun placeGridAt1398() {
        var gx = (baseX + 1102.55f) * this.scaleFactor
        var gy = (baseY + 29.75f) * this.scaleFactor
        var ww = 6.65f * this.scaleFactor
        var wh = 5.4f * this.scaleFactor
        // Column pitch is 9.3 units and row pitch is 13.4, for 6 rows of 3 windows.
        var gxStep = (baseX + 1111.85f) * this.scaleFactor - (gx + ww)
        var gyStep = (baseY + 43.15f) * this.scaleFactor - (gy + wh)
        var beginX = gx
        for (row in 0..5) {
            gx = beginX
            for (col in 0..2) {
                sheet.roomCount++
                var id = FrameCounter.nextId()
                this.sheet.addWindowQuad(id, gx, gy, ceil(ww), ceil(wh))
                gx += ww + gxStep
            }

            gy += wh + gyStep
        }

    }

    private fun placeGridAt1429() {
        var gx = (baseX + 1133.2f) * this.scaleFactor
        var gy = (baseY + 55.55f) * this.scaleFactor
        var ww = 9.95f * this.scaleFactor
        var wh = 4.3f * this.scaleFactor
        var gxStep = 0f
        // Row pitch is 8.95 units. Four rows of two touching windows give 8.
        var gyStep = (baseY + 64.5f) * this.scaleFactor - (gy + wh)
        var beginX = gx
        for (row in 0..3) {
            gx = beginX
            for (col in 0..1) {
                sheet.roomCount++
                var id = FrameCounter.nextId()
                this.sheet.addWindowQuad(id, gx, gy, ceil(ww), ceil(wh))
                gx += ww + gxStep
            }

            gy += wh + gyStep
        }

    }

    private fun placeGridAt358() {
        var gx = (baseX + 62f) * this.scaleFactor
        var gy = (baseY + 52.25f) * this.scaleFactor
        var ww = 8.766666f * this.scaleFactor
        var wh = 4.6f * this.scaleFactor
        var gxStep = 0f
        // Row pitch is 61.8 - 52.25 = 9.55 units, for 12 touching windows in 4 rows.
        var gyStep = (baseY + 61.8f) * this.scaleFactor - (gy + wh)
        var beginX = gx
        for (row in 0..3) {
            gx = beginX
            for (col in 0..2) {
                sheet.roomCount++
                var id = FrameCounter.nextId()
                this.sheet.addWindowQuad(id, gx, gy, ceil(ww), ceil(wh))
                gx += ww + gxStep
            }

            gy += wh + gyStep
        }

    }

    private fun placeGridAt1462() {
        var gx = (baseX + 1166.35f) * this.scaleFactor
        var gy = (baseY + 29.45f) * this.scaleFactor
        var ww = 8.45f * this.scaleFactor
        var wh = 4.6f * this.scaleFactor
        // Column pitch is 11.9 units and row pitch is 11.45, for 15 windows in 5 rows.
        var gxStep = (baseX + 1178.25f) * this.scaleFactor - (gx + ww)
        var gyStep = (baseY + 40.9f) * this.scaleFactor - (gy + wh)
        var beginX = gx
        for (row in 0..4) {
            gx = beginX
            for (col in 0..2) {
                sheet.roomCount++
                var id = FrameCounter.nextId()
                this.sheet.addWindowQuad(id, gx, gy, ceil(ww), ceil(wh))
                gx += ww + gxStep
            }

            gy += wh + gyStep
        }

    }

    private fun placeGridAt390() {
        var gx = (baseX + 94.25f) * this.scaleFactor
        var gy = (baseY + 64.3f) * this.scaleFactor
        var ww = 7.4f * this.scaleFactor
        var wh = 3.95f * this.scaleFactor
        var gxStep = 0f
        // Row pitch is 7.25 units, for 8 windows in 4 rows of two.
        var gyStep = (baseY + 71.55f) * this.scaleFactor - (gy + wh)
        var beginX = gx
        for (row in 0..3) {
            gx = beginX
            for (col in 0..1) {
                sheet.roomCount++
                var id = FrameCounter.nextId()
                this.sheet.addWindowQuad(id, gx, gy, ceil(ww), ceil(wh))
                gx += ww + gxStep
            }

            gy += wh + gyStep
        }

    }

    private fun placeGridAt427() {
        var gx = (baseX + 131.4f) * this.scaleFactor
        var gy = (baseY + 15.25f) * this.scaleFactor
        var ww = 8.75f * this.scaleFactor
        var wh = 5.8f * this.scaleFactor
        // Column pitch is 12.35 units and row pitch is 14.35, for 18 windows.
        var gxStep = (baseX + 143.75f) * this.scaleFactor - (gx + ww)
        var gyStep = (baseY + 29.6f) * this.scaleFactor - (gy + wh)
        var beginX = gx
        for (row in 0..5) {
            gx = beginX
            for (col in 0..2) {
                sheet.roomCount++
                var id = FrameCounter.nextId()
                this.sheet.addWindowQuad(id, gx, gy, ceil(ww), ceil(wh))
                gx += ww + gxStep
            }

            gy += wh + gyStep
        }

    }

    private fun placeGridAt467() {
        var gx = (baseX + 171.9f) * this.scaleFactor
        var gy = (baseY + 42.85f) * this.scaleFactor
        var ww = 8.783334f * this.scaleFactor
        var wh = 4.6f * this.scaleFactor
        var gxStep = 0f
        // Row pitch is 9.55 units, for 15 touching windows in 5 rows.
        var gyStep = (baseY + 52.4f) * this.scaleFactor - (gy + wh)
        var beginX = gx
        for (row in 0..4) {
            gx = beginX
            for (col in 0..2) {
                sheet.roomCount++
                var id = FrameCounter.nextId()
                this.sheet.addWindowQuad(id, gx, gy, ceil(ww), ceil(wh))
                gx += ww + gxStep
            }

            gy += wh + gyStep
        }

    }

    private fun placeGridAt588() {
        var gx = (baseX + 292.35f) * this.scaleFactor
        var gy = (baseY + 28.15f) * this.scaleFactor
        var ww = 7.25f * this.scaleFactor
        var wh = 3.3f * this.scaleFactor
        var gxStep = 0f
        var gyStep = (baseY + 34.15f) * this.scaleFactor - (gy + wh)
        var beginX = gx
        // This is the largest grid: 16 rows of 5 touching windows, 80 quads, at a 6-unit row
        // pitch.
        for (row in 0..15) {
            gx = beginX
            for (col in 0..4) {
                sheet.roomCount++
                var id = FrameCounter.nextId()
                this.sheet.addWindowQuad(id, gx, gy, ceil(ww), ceil(wh))
                gx += ww + gxStep
            }

            gy += wh + gyStep
        }

    }

    private fun placeGridAt728() {
        var gx = (baseX + 432.9f) * this.scaleFactor
        var gy = (baseY + 28.5f) * this.scaleFactor
        var ww = 8.766666f * this.scaleFactor
        var wh = 4.6f * this.scaleFactor
        var gxStep = 0f
        // Row pitch is 37.6 - 28.5 = 9.1 units, for 21 windows in 7 rows.
        var gyStep = (baseY + 37.6f) * this.scaleFactor - (gy + wh)
        var beginX = gx
        for (row in 0..6) {
            gx = beginX
            for (col in 0..2) {
                sheet.roomCount++
                var id = FrameCounter.nextId()
                this.sheet.addWindowQuad(id, gx, gy, ceil(ww), ceil(wh))
                gx += ww + gxStep
            }

            gy += wh + gyStep
        }

    }

    private fun placeGridAt768() {
        var gx = (baseX + 472.95f) * this.scaleFactor
        var gy = (baseY + 45.55f) * this.scaleFactor
        var ww = 8.316667f * this.scaleFactor
        var wh = 5.58f * this.scaleFactor
        var gxStep = 0f
        // Row pitch is 7.6 units, for 12 windows in 4 rows.
        var gyStep = (baseY + 53.15f) * this.scaleFactor - (gy + wh)
        var beginX = gx
        for (row in 0..3) {
            gx = beginX
            for (col in 0..2) {
                sheet.roomCount++
                var id = FrameCounter.nextId()
                this.sheet.addWindowQuad(id, gx, gy, ceil(ww), ceil(wh))
                gx += ww + gxStep
            }

            gy += wh + gyStep
        }

    }

    private fun placeGridAt868() {
        var gx = (baseX + 572.65f) * this.scaleFactor
        var gy = (baseY + 48.9f) * this.scaleFactor
        var ww = 7.575f * this.scaleFactor
        var wh = 4.55f * this.scaleFactor
        // As in placeGridAt901, windows pair up. The gap is 589.15 - 572.65 - 15.15 = 1.35 units,
        // and the row pitch is 9.5.
        var gxStep = (baseX + 589.15f) * this.scaleFactor - (gx + ww * 2)
        var gyStep = (baseY + 58.4f) * this.scaleFactor - (gy + wh)
        var beginX = gx
        for (row in 0..2) {
            gx = beginX
            for (col in 0..3) {
                sheet.roomCount++
                var id = FrameCounter.nextId()
                this.sheet.addWindowQuad(id, gx, gy, ceil(ww), ceil(wh))
                gx += ww
                // With four columns, the single gap after column 1 splits each row into two
                // touching pairs. Three rows give 12 windows.
                if (col == 1) {
                    gx += gxStep
                }

            }

            gy += wh + gyStep
        }

    }

    private fun placeGridAt7() {
        var gx = 7.75f * this.scaleFactor
        var gy = 28.25f * this.scaleFactor
        var ww = 15.15f * this.scaleFactor
        var wh = 4.65f * this.scaleFactor
        // These coordinates are absolute, with no baseX or baseY. Column pitch is 24.25 - 7.75 =
        // 16.5 units and row pitch is 9.55, for 30 windows.
        var gxStep = 24.25f * this.scaleFactor - (gx + ww)
        var gyStep = 37.8f * this.scaleFactor - (gy + wh)
        var beginX = gx
        for (row in 0..9) {
            gx = beginX
            for (col in 0..2) {
                sheet.roomCount++
                var id = FrameCounter.nextId()
                this.sheet.addWindowQuad(id, gx, gy, ceil(ww), ceil(wh))
                gx += ww + gxStep
            }

            gy += wh + gyStep
        }

    }

    private fun placeGridAt77() {
        var gx = 77f * this.scaleFactor
        var gy = 54f * this.scaleFactor
        var ww = 11f * this.scaleFactor
        var wh = 4.65f * this.scaleFactor
        // The gap is a fixed 5 units rather than derived, so the column pitch is 16. Row pitch is
        // 64 - 54 = 10, for 24 windows.
        var gxStep = 5f * this.scaleFactor
        var gyStep = 64f * this.scaleFactor - (gy + wh)
        var beginX = gx
        for (row in 0..7) {
            gx = beginX
            for (col in 0..2) {
                sheet.roomCount++
                var id = FrameCounter.nextId()
                this.sheet.addWindowQuad(id, gx, gy, ceil(ww), ceil(wh))
                gx += ww + gxStep
            }

            gy += wh + gyStep
        }

    }

    private fun placeGridAt131() {
        var gx = 131f * this.scaleFactor
        var gy = 90f * this.scaleFactor
        var ww = 8.8f * this.scaleFactor
        var wh = 5.8f * this.scaleFactor
        var gyStep = 98.1f * this.scaleFactor - (gy + wh)
        // There is a single column, so gx never moves. Four windows are stacked at a pitch of 98.1
        // - 90 = 8.1 units.
        for (row in 0..3) {
            sheet.roomCount++
            var id = FrameCounter.nextId()
            this.sheet.addWindowQuad(id, gx, gy, ceil(ww), ceil(wh))
            gy += wh + gyStep
        }

    }

    private fun placeGridAt250() {
        var gx = 250f * this.scaleFactor
        var gy = 101f * this.scaleFactor
        var ww = 10f * this.scaleFactor
        var wh = 3.35f * this.scaleFactor
        // Fixed 3.2-unit gap, so the column pitch is 13.2. Row pitch is 5.8, for 20 windows.
        var gxStep = 3.2f * this.scaleFactor
        var gyStep = 106.8f * this.scaleFactor - (gy + wh)
        var beginX = gx
        for (row in 0..4) {
            gx = beginX
            for (col in 0..3) {
                sheet.roomCount++
                var id = FrameCounter.nextId()
                this.sheet.addWindowQuad(id, gx, gy, ceil(ww), ceil(wh))
                gx += ww + gxStep
            }

            gy += wh + gyStep
        }

    }

    private fun placeGridAt1503() {
        var gx = 1503f * this.scaleFactor
        var gy = 108f * this.scaleFactor
        var ww = 18.45f * this.scaleFactor
        var wh = 8.35f * this.scaleFactor
        // Column pitch is 26.05 units and row pitch is 20.65, for 18 windows.
        var gxStep = 1529.05f * this.scaleFactor - (gx + ww)
        var gyStep = 128.65f * this.scaleFactor - (gy + wh)
        var beginX = gx
        for (row in 0..5) {
            gx = beginX
            for (col in 0..2) {
                sheet.roomCount++
                var id = FrameCounter.nextId()
                this.sheet.addWindowQuad(id, gx, gy, ceil(ww), ceil(wh))
                gx += ww + gxStep
            }

            gy += wh + gyStep
        }

    }

    private fun placeGridAt1583() {
        var gx = 1583.65f * this.scaleFactor
        var gy = 76.1f * this.scaleFactor
        var ww = 15f * this.scaleFactor
        var wh = 6.55f * this.scaleFactor
        // The fixed 4-unit gap is shared by both parts. The top row has a pitch of 19 units, the
        // main grid a pitch of 21 after ww widens to 17.
        var gxStep = 4f * this.scaleFactor
        var gyStep = 94.45f * this.scaleFactor - (gy + wh)
        var beginX = gx
        // a single row of two windows above the main grid
        for (col in 0..1) {
            sheet.roomCount++
            var id = FrameCounter.nextId()
            this.sheet.addWindowQuad(id, gx, gy, ceil(ww), ceil(wh))
            gx += ww + gxStep
        }

        // This step lands gy exactly on 94.45, the main grid's first row.
        gy += wh + gyStep
        ww = 17f * this.scaleFactor
        // The row gap is recomputed from the new gy, with wh unchanged: 107.65 - 94.45 - 6.55 =
        // 6.65 units, a pitch of 13.2. beginX still holds the top row's left edge, so both parts
        // share it. That makes 2 + 24 = 26 windows.
        gyStep = 107.65f * this.scaleFactor - (gy + wh)
        for (row in 0..7) {
            gx = beginX
            for (col in 0..2) {
                sheet.roomCount++
                var id = FrameCounter.nextId()
                this.sheet.addWindowQuad(id, gx, gy, ceil(ww), ceil(wh))
                gx += ww + gxStep
            }

            gy += wh + gyStep
        }

    }

    private fun placeGridAt1656() {
        var gx = 1656.3f * this.scaleFactor
        var gy = 119f * this.scaleFactor
        var ww = 12f * this.scaleFactor
        var wh = 6.55f * this.scaleFactor
        // Column pitch is 16.9 units and row pitch is 16.3, for 9 windows.
        var gxStep = 1673.2f * this.scaleFactor - (gx + ww)
        var gyStep = 135.3f * this.scaleFactor - (gy + wh)
        var beginX = gx
        for (row in 0..2) {
            gx = beginX
            for (col in 0..2) {
                sheet.roomCount++
                var id = FrameCounter.nextId()
                this.sheet.addWindowQuad(id, gx, gy, ceil(ww), ceil(wh))
                gx += ww + gxStep
            }

            gy += wh + gyStep
        }

    }

    private fun updateLightsFromModel() {
        // Feeds the controller the current moment and location before recomputing light, so that a
        // moment change always also refreshes snow, ground and the air vector.
        this.lights.setMoment(this.context2.moment)
        this.lights.setLocation(this.context2.location.info)
        updateSnowAndLights()
    }

    private fun updateSnowAndLights() {
        // This falls back to the whole container when no "body_mc" child exists. In that case the
        // snow tint is skipped entirely.
        var body: DisplayObject = this.container
        val body1: DisplayObject? = this.container.getChildByNameOrNull("body_mc")
        if (body1 != null) {
            val snow_mc: DisplayObject? = this.container.getChildByNameOrNull("snow_mc")
            if (snow_mc != null) {
                applyTint(snow_mc, 1200f, "snow")
            }

            body = body1
        }

        applyGround(body, 1200f)
        // The stage's shared scratch array is filled by renderLayer for the "light" layer and
        // handed to the controller straight away.
        val vect4: FloatArray = PixiStage.current().scratchVectorA
        this.context2.renderLayer(vect4, 1200f, "light")
        lights.setAirVector(vect4)
    }

    override fun onUpdate(delta: LandscapeDelta) {
        // A full delta or a moment change takes the complete refresh. A light-only delta just
        // redoes snow, ground and the air vector. Any other delta changes nothing here.
        if (delta.all) {
            updateLightsFromModel()
        } else {
            val momentDelta: MomentModelDelta? = delta.momentDelta
            if (momentDelta != null && momentDelta.moment) {
                updateLightsFromModel()
            } else {
                if (delta.light) {
                    updateSnowAndLights()
                }

            }
        }
    }

    override fun onVisibleChanged(visible: Boolean) {
        // Lights play only while the part is visible.
        this.lights.setPlay(visible)
    }

    override fun onAttachSetup() {
        // The grids below add exactly 598 quads in total, the same number passed here.
        this.lights = WindowLightController(598)
        this.sheet = this.lights.windowSheet
        this.lights.name = "Ozerki"
        // This looks for a child named "body", while updateSnowAndLights looks for "body_mc". When
        // "body" is absent, the lights go straight into the container.
        var body = this.container.getChildByNameOrNull("body") as DisplayObjectContainer?
        if (body == null) {
            body = this.container
        }

        body.addChild(this.lights)
        // The call order sets the order in which quads are added and ids are drawn from
        // FrameCounter.
        placeGridAt7()
        placeGridAt77()
        placeGridAt131()
        placeGridAt250()
        placeGridAt1503()
        placeGridAt1583()
        placeGridAt1656()
        placeGridAt312()
        placeGridAt358()
        placeGridAt390()
        placeGridAt427()
        placeGridAt467()
        placeGridAt588()
        placeGridAt728()
        placeGridAt768()
        placeGridAt868()
        placeGridAt901()
        placeGridAt961()
        placeGridAt1042()
        placeGridAt1107()
        placeGridAt1202()
        placeGridAt1255()
        placeGridAt1298()
        placeGridAt1339()
        placeGridAt1398()
        placeGridAt1429()
        placeGridAt1462()
        // Rebuilt once, after every quad is in place, and before the first light update.
        sheet.rebuild()
        updateLightsFromModel()
    }

    override fun onDetach() {
        // Throws IllegalStateException if the lights were already taken off their parent. Because
        // onAttachSetup adds them, each detach needs a matching prior attach.
        val tmp_parent = this.lights.parent ?: throw IllegalStateException("Required value was null.")
        tmp_parent.removeChild(this.lights)
        // Disposed after removal. The lateinit fields keep pointing at the disposed controller
        // until the next onAttachSetup replaces them.
        this.lights.dispose()
    }

    companion object
}
