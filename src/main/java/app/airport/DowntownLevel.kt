/*
 * Builds the downtown skyline layer. On attach, each of seven building clips is looked up in the
 * container, and its body, lights, neon and snow children are collected. A WindowLightController
 * for each building is then filled with scaled window quads grouped into rooms, and registerItem
 * rebuilds it and syncs it with the context. After that, onUpdate and onVisibleChanged push the
 * context's moment, location, play state and colour transforms to those controllers and to the
 * collected nodes. The four lists are shared by the build methods, applyLighting and onDetach.
 * onAttachSetup must fill them before refreshItems runs, and onDetach empties them so a later
 * attach starts fresh.
 */
package app.airport

import landscape.LandscapeDelta
import landscape2.LandscapePart
import app.lights.LightsAttachment
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.TextureBitmap
import app.ui3.TapListener
import app.scene.WeatherStage
import app.windows.WindowLightController
import color.ColorTransform
import windows.randomLight
import windows.randomPrimaryLight
import windows.randomSecondaryLight

class DowntownLevel : LandscapePart("downtown_mc") {
    companion object

    /**
     * A single tap helper serves the one neon clip, so detach takes no argument and releases
     * whatever was attached.
     */
    private val tapHandler = TapListener()

    init {
        setScale4(1000f)
    }

    /**
     * Holds one attachment per building, in build order; refreshItems, applyLighting,
     * onVisibleChanged and onDetach all walk this list.
     */
    private var items = ArrayList<LightsAttachment>()
    /**
     * Collects the lights_mc children; applyLighting shows them only when the weather is dark and
     * tints them with the light transform.
     */
    private var lightNodes = ArrayList<DisplayObject>()
    /**
     * Collects the neon clips made tappable in attachNeonTouch; they always receive the light
     * transform, whether or not it is dark.
     */
    private var interactives = ArrayList<DisplayObjectContainer>()
    /**
     * Collects the snow_mc children; they get the main transform after it has been rendered for
     * the snow layer.
     */
    private var snowNodes = ArrayList<DisplayObject>()
    private val touchListener: TapListener.TapHandler = OpenWebsiteListener()

    /**
     * Must run only after every quad and roomCount increment for the sheet is done, because the
     * sheet is rebuilt here once. The controller is then given the current play state, moment and
     * location, so a new building matches the others before the next update.
     */
    private fun registerItem(lAtt: LightsAttachment) {
        items.add(lAtt)
        val lc = lAtt.lights
        lc.windowSheet.rebuild()
        lc.setPlay(isPlaying())
        lc.setMoment(context2.moment)
        lc.setLocation(context2.location.info)
    }

    private fun buildDowntown1() {
        // The pattern shared by the build methods starts here: a clip with no children is lit
        // directly, otherwise its body_mc child is lit. Its optional lights_mc and snow_mc
        // children are kept for applyLighting.
        val bmc = (container.getChildByName("b1") as DisplayObjectContainer)
        val g = if (bmc.getChildren().isEmpty()) bmc else {
            val target = bmc.getChildByName("body_mc")
            val neon = bmc.getChildByNameOrNull("lights_mc")
            if (neon != null) {
                lightNodes.add(neon)
            }
            val snow = bmc.getChildByNameOrNull("snow_mc")
            if (snow != null) {
                snowNodes.add(snow)
            }
            target
        }
        val scale: Float = scaleFactor
        val lc = WindowLightController(88)
        val ws = lc.windowSheet
        lc.name = "Downtown 1"
        ws.name = "Downtown 1"
        lc.mode = 2
        val lAtt = LightsAttachment(g, lc)
        // Each of the 44 rows adds two rooms, each with one quad: a narrow one at x 7.25 and a
        // wider one at x 51.05. After the loop, roomCount is 88 higher.
        var y: Float
        val wl = scale * 41.1f
        val ww = scale * 27.75f
        val h = 2.8f * scale
        // With scale 1, rows start at y 59 and step by 4.7, so the last row sits at 59 + 43 × 4.7
        // = 261.1.
        y = 59f * scale
        for (i in 0..43) {
            val id = randomLight()
            ws.roomCount++
            ws.addWindowQuad(id,
                    scale * 7.25f,
                    y,
                    ww,
                    h)
            ws.addWindowQuad(randomLight(),
                    scale * 51.05f,
                    y,
                    wl,
                    h)
            ws.roomCount++
            // the row step is computed in double precision
            y += (scale * 4.700000000000003).toFloat()
        }
        registerItem(lAtt)
    }

    private fun buildDowntown2() {
        var item = container.getChildByName("b2") as DisplayObjectContainer
        val g = if (item.getChildren().isEmpty()) item else {
            val target = item.getChildByName("body_mc")
            val neon = item.getChildByNameOrNull("lights_mc")
            if (neon != null) {
                lightNodes.add(neon)
            }
            val snow = item.getChildByNameOrNull("snow_mc")
            if (snow != null) {
                snowNodes.add(snow)
            }
            target
        }
        val scale: Float = scaleFactor
        val lc = WindowLightController(126)
        val ws = lc.windowSheet
        lc.name = "Downtown 2"
        ws.name = "Downtown 2"
        lc.mode = 2
        val lAtt = LightsAttachment(g, lc)
        // The quads take wl and ww in the two size slots. Other calls in this class fill those
        // slots with a width and then a height.
        val wl = 6.05f * scale
        val ww = 4.0f * scale
        val h = 6.2f * scale
        var y = h
        // This is an 18 by 7 grid with one room and one quad per cell, giving 126 rooms. With
        // scale 1, x runs from 41.6 to 90.2 in steps of 8.1, and y runs from 6.2 to 125.2 in steps
        // of 7.
        for (j in 0..17) {
            var x = 41.6f * scale
            for (i in 0..6) {
                val id = randomLight()
                ws.roomCount++
                ws.addWindowQuad(id, x, y, wl, ww)
                x += 8.100002f * scale
            }
            y += 7 * scale
        }
        registerItem(lAtt)
    }

    private fun buildDowntown3() {
        var item = container.getChildByName("b3") as DisplayObjectContainer
        val g = if (item.getChildren().isEmpty()) item else {
            val target = item.getChildByName("body_mc")
            val neon = item.getChildByNameOrNull("lights_mc")
            if (neon != null) {
                lightNodes.add(neon)
            }
            val snow = item.getChildByNameOrNull("snow_mc")
            if (snow != null) {
                snowNodes.add(snow)
            }
            target
        }
        val lc = WindowLightController(137)
        val ws = lc.windowSheet
        lc.name = "Downtown 3"
        ws.name = "Downtown 3"
        lc.mode = 2
        val lAtt = LightsAttachment(g, lc)
        val scale: Float
        val x: Float
        var y: Float
        scale = scaleFactor
        // The two facade columns each add 25 rooms (three pairs plus 22 single rows). Then two
        // single rooms and the three addWindowRows calls add 25, 25 and 23 rooms. That is 125
        // rooms in total.
        addFacadeRows(lc, 3.75f * scale)
        addFacadeRows(lc, 26.05f * scale)
        x = 52.45f * scale
        y = 53.25f * scale
        var wl = 8.5f * scale
        var h = 9.4f * scale
        val d = 12.450001f * scale
        // Two separate rooms, d apart, on the same row at y 53.25; each has its own random light
        // id.
        var id = randomLight()
        ws.roomCount++
        ws.addWindowQuad(id, x, y, wl, h)
        id = randomLight()
        ws.roomCount++
        ws.addWindowQuad(id, x + d, y, wl, h)
        addWindowRows(lc, 52.45f * scale, 68.05f * scale, 23)
        addWindowRows(lc, 91f * scale, 68.05f * scale, 23)
        addWindowRows(lc, 127.2f * scale, 90.2f * scale, 21)
        registerItem(lAtt)
    }

    private fun buildDowntown4() {
        // Here the neon clip is required, since getChildByName is used. It becomes tappable and is
        // tinted by applyLighting. item is then replaced by body_mc, so g is the body when b4_mc
        // is a container.
        var item: DisplayObject? = container.getChildByName("b4_mc")
        if (item is DisplayObjectContainer) {
            val bmc = item
            val neon = bmc.getChildByName("neon_mc") as DisplayObjectContainer
            attachNeonTouch(neon)
            val lights = bmc.getChildByNameOrNull("lights_mc")
            if (lights != null) {
                lightNodes.add(lights)
            }
            item = bmc.getChildByNameOrNull("body_mc")
            if (item != null) {
                val snow = bmc.getChildByNameOrNull("snow_mc")
                if (snow != null) {
                    snowNodes.add(snow)
                }
            }
        }
        val g = item ?: error("Required value was null.")
        val scale: Float = scaleFactor
        val lc = WindowLightController(438)
        val ws = lc.windowSheet
        lc.name = "Downtown 4"
        ws.name = "Downtown 4"
        lc.mode = 2
        val lAtt = LightsAttachment(g, lc)
        // Each of the 23 rows has ten rooms. Nine of them are pairs of quads sharing one id, so a
        // room lights both panes together, and the tenth at x 102.15 is a single quad. That is 230
        // rooms.
        val w = 4.45f * scale
        val h = 4.65f * scale
        var y = 20.45f * scale
        for (i in 0..22) {
            ws.roomCount++
            var id: Int = randomLight()
            var x = 2.7f * scale
            ws.addWindowQuad(id, x, y, w, h)
            ws.addWindowQuad(id, x + 5.85f * scale, y, w, h)
            ws.roomCount++
            id = randomLight()
            x = 14.4f * scale
            ws.addWindowQuad(id, x, y, w, h)
            ws.addWindowQuad(id, x + 5.85f * scale, y, w, h)
            ws.roomCount++
            id = randomLight()
            x = 26.05f * scale
            ws.addWindowQuad(id, x, y, w, h)
            ws.addWindowQuad(id, x + 5.85f * scale, y, w, h)
            ws.roomCount++
            id = randomLight()
            x = 37.7f * scale
            ws.addWindowQuad(id, x, y, w, h)
            ws.addWindowQuad(id, x + 5.85f * scale, y, w, h)
            ws.roomCount++
            id = randomLight()
            x = 49.35f * scale
            ws.addWindowQuad(id, x, y, w, h)
            // The second pane of this pair is 2.65 wide instead of w.
            ws.addWindowQuad(id,
                    x + 5.85f * scale,
                    y,
                    2.65f * scale,
                    h)
            ws.roomCount++
            id = randomLight()
            // From this column on, the two panes of a pair are 5.15 apart instead of 5.85.
            x = 59.45f * scale
            ws.addWindowQuad(id, x, y, w, h)
            ws.addWindowQuad(id, x + 5.15f * scale, y, w, h)
            ws.roomCount++
            id = randomLight()
            x = 70.1f * scale
            ws.addWindowQuad(id, x, y, w, h)
            ws.addWindowQuad(id, x + 5.15f * scale, y, w, h)
            ws.roomCount++
            id = randomLight()
            x = 80.8f * scale
            ws.addWindowQuad(id, x, y, w, h)
            ws.addWindowQuad(id, x + 5.15f * scale, y, w, h)
            ws.roomCount++
            id = randomLight()
            x = 91.5f * scale
            ws.addWindowQuad(id, x, y, w, h)
            ws.addWindowQuad(id, x + 5.15f * scale, y, w, h)
            ws.roomCount++
            x = 102.15f * scale
            ws.addWindowQuad(randomLight(), x, y, w, h)
            // At rows 19 and 21 the step is shortened to 8.55 − 1.5 = 7.05 (scaled). The rows
            // after them sit higher than an even spacing would put them.
            if (i == 19 || i == 21) {
                y -= 1.5f * scale
            }
            y += 8.55f * scale
        }
        registerItem(lAtt)
    }

    private fun buildDowntown5() {
        var item: DisplayObject? = container.getChildByName("b5_mc")
        if (item is DisplayObjectContainer) {
            val bmc = item
            item = bmc.getChildByNameOrNull("body_mc")
            if (item != null) {
                val lights = bmc.getChildByNameOrNull("lights_mc")
                if (lights != null) {
                    lightNodes.add(lights)
                }
                val snow = bmc.getChildByNameOrNull("snow_mc")
                if (snow != null) {
                    snowNodes.add(snow)
                }
            }
        }
        val scale: Float = scaleFactor
        val lc = WindowLightController(283)
        val ws = lc.windowSheet
        lc.name = "Downtown 5"
        ws.name = "Downtown 5"
        lc.mode = 2
        // Only here is the required-value check made, after the controller is created. It throws
        // if b5_mc is not a container or has no body_mc.
        val g = item ?: error("Required value was null.")
        val lAtt = LightsAttachment(g, lc)
        var id: Int
        var x: Float
        var bx: Float
        val w = 11.45f * scale
        val ww = 7.25f * scale
        val h = 4.65f * scale
        var y = 43.7f * scale
        // The first room of each row spans six quads with one id: five narrow ones stepping 8.95
        // from x 1.9, plus one at 46.65. The second room is a pair at 61.65 and 74.7.
        for (i in 0..25) {
            id = randomLight()
            ws.roomCount++
            bx = 0f
            for (j in 0..4) {
                ws.addWindowQuad(id,
                        bx + 1.9f * scale,
                        y,
                        ww,
                        h)
                bx += 8.95f * scale
            }
            x = 46.649998f * scale
            y += 0f
            ws.addWindowQuad(id, x, y, w, h)
            id = randomLight()
            ws.roomCount++
            ws.addWindowQuad(id,
                    61.65f * scale,
                    y,
                    w,
                    h)
            ws.addWindowQuad(id, 74.7f * scale, y, w, h)
            // The last two rows (i = 24 and 25) stop after the second room. Rows 0 to 23 have four
            // rooms, so the total is 24 × 4 + 2 × 2 = 100.
            if (i < 24) {
                id = randomLight()
                ws.roomCount++
                ws.addWindowQuad(id,
                        87.75f * scale,
                        y,
                        w,
                        h)
                ws.addWindowQuad(id,
                        100.8f * scale,
                        y,
                        w,
                        h)
                id = randomLight()
                ws.roomCount++
                ws.addWindowQuad(id,
                        113.85f * scale,
                        y,
                        w,
                        h)
            }
            y += 7f * scale
        }
        registerItem(lAtt)
    }

    private fun buildDowntown6() {
        var item = container.getChildByName("b6_mc")
        if (item is DisplayObjectContainer) {
            // If b6_mc is a container with a body_mc, the body is lit and only snow_mc is
            // collected. This building adds nothing to lightNodes or interactives.
            val body = item.getChildByNameOrNull("body_mc")
            if (body != null) {
                val snow = item.getChildByNameOrNull("snow_mc")
                if (snow != null) {
                    snowNodes.add(snow)
                }
                item = body
            }
        }
        val scale: Float = scaleFactor
        val lc = WindowLightController(129)
        val ws = lc.windowSheet
        lc.name = "Downtown 6"
        ws.name = "Downtown 6"
        lc.mode = 2
        val g = item
        val lAtt = LightsAttachment(g, lc)
        val ww = 2.9f * scale
        val wl = 4.05f * scale
        val h = 9.4f * scale
        val wh = 4.65f * scale
        // Row 0 is a tall row (height 9.4) with six rooms. Its right-hand block from x 141.9 is
        // skipped by the i != 0 test.
        var y = 7.05f * scale
        for (i in 0..10) {
            // Here the name w holds the row's pane height: 9.4 for row 0 and 4.65 for the rest.
            val w = if (i == 0) h else wh
            ws.roomCount++
            var id = randomPrimaryLight()
            ws.addWindowQuad(id, 4.45f * scale, y, ww, w)
            ws.addWindowQuad(id,
                    11.10f * scale,
                    y,
                    ww,
                    w)
            ws.roomCount++
            ws.addWindowQuad(randomPrimaryLight(),
                    18.45f * scale,
                    y,
                    ww,
                    w)
            ws.roomCount++
            ws.addWindowQuad(randomSecondaryLight(),
                    31.05f * scale,
                    y,
                    ww,
                    w)
            ws.roomCount++
            ws.addWindowQuad(randomSecondaryLight(), 76.35f * scale, y, wl, w)
            ws.roomCount++
            ws.addWindowQuad(randomPrimaryLight(),
                    93.95f * scale,
                    y,
                    wl,
                    w)
            ws.roomCount++
            id = randomPrimaryLight()
            ws.addWindowQuad(id,
                    104.25f * scale,
                    y,
                    wl,
                    w)
            ws.addWindowQuad(id,
                    113.55f * scale,
                    y,
                    wl,
                    w)
            // Rows 1 to 10 add three more rooms, one of them a pair at 151 and 159.25. That makes
            // nine rooms per row and 6 + 10 × 9 = 96 in total.
            if (i != 0) {
                ws.roomCount++
                ws.addWindowQuad(randomPrimaryLight(), 141.9f * scale, y, wl, w)
                ws.roomCount++
                id = randomPrimaryLight()
                ws.addWindowQuad(id,
                        151f * scale,
                        y,
                        wl,
                        w)
                ws.addWindowQuad(id,
                        159.25f * scale,
                        y,
                        wl,
                        w)
                ws.roomCount++
                ws.addWindowQuad(randomSecondaryLight(),
                        170.75f * scale,
                        y,
                        wl,
                        w)
            }
            // After row 0, the step is overridden so that row 1 starts at exactly 21.65. Later
            // rows step by 9.95, and row 10 sits at 21.65 + 9 × 9.95 = 111.2 (scaled).
            y += 9.95f * scale
            if (i == 0) {
                y = 21.65f * scale
            }
        }
        registerItem(lAtt)
    }

    private fun buildDowntown7() {
        var item = container.getChildByName("b7_mc")
        if (item is DisplayObjectContainer) {
            // The body must be a TextureBitmap when present; the cast throws for any other type.
            val body = item.getChildByNameOrNull("body_mc") as TextureBitmap?
            if (body != null) {
                val lights = item.getChildByNameOrNull("lights_mc")
                if (lights != null) {
                    lightNodes.add(lights)
                }
                val snow = item.getChildByNameOrNull("snow_mc")
                if (snow != null) {
                    snowNodes.add(snow)
                }
                item = body
            }
        }
        val scale: Float = scaleFactor
        val lc = WindowLightController(254)
        val ws = lc.windowSheet
        lc.name = "Downtown 7"
        ws.name = "Downtown 7"
        lc.mode = 2
        val g = item
        val lAtt = LightsAttachment(g, lc)
        var x: Float
        var y: Float
        val w = 6.05f * scale
        val hw = 5.7f * scale
        val h = 4f * scale
        y = 14.3f * scale
        // Each of the 23 rows has 4 narrow rooms stepping 10.2 from x 3.45 and 7 wider rooms
        // stepping 10.85 from x 49.75. Each room is one quad, giving 253 rooms.
        for (i in 0..22) {
            x = 3.45f * scale
            var i3 = 0f
            // A float counter drives these inner loops; the loop body runs exactly four times, for
            // i3 = 0, 1, 2 and 3.
            while (i3 < 4f) {
                ws.roomCount++
                ws.addWindowQuad(randomLight(), x, y, hw, h)
                x += 10.2f * scale
                i3++
            }
            x = 49.75f * scale
            i3 = 0f
            while (i3 < 7f) {
                ws.roomCount++
                ws.addWindowQuad(randomLight(), x, y, w, h)
                x += 10.849998f * scale
                i3++
            }
            y += 7f * scale
        }
        registerItem(lAtt)
    }

    /**
     * The neon is always recorded and marked interactive, but the tap listener is attached only
     * when context2.frame is not 4. releaseNeonTouch applies the same test, so attach and detach
     * stay paired.
     */
    private fun attachNeonTouch(neon: DisplayObjectContainer) {
        interactives.add(neon)
        neon.isInteractive = true
        if (context2.frame != 4) {
            tapHandler.attach(neon, touchListener)
        }
    }

    /**
     * Adds two paired rooms eight units apart at the top, then n single wide rooms stepping about
     * 7.3 downward. Each call adds n + 2 rooms; for n = 23 that is 25.
     */
    private fun addWindowRows(sheet: WindowLightController, ax: Float, y: Float, n: Int) {
        val ws = sheet.windowSheet
        val scale = scaleFactor
        val w = 8.5f * scale
        val h = 3.65f * scale
        val wl = 12.450001f * scale
        val x = ax
        var id: Int
        id = randomLight()
        ws.roomCount++
        ws.addWindowQuad(id, x, y, w, h)
        ws.addWindowQuad(id, x + wl, y, w, h)
        // y2 starts at the second pair's row, so the first wide row lands one step g below it.
        var y2 = y + 8f * scale
        id = randomLight()
        ws.roomCount++
        ws.addWindowQuad(id, x, y2, w, h)
        ws.addWindowQuad(id, x + wl, y2, w, h)
        val w2 = 22.8f * scale
        val g = 7.2999954f * scale
        y2 += g
        for (i in 0 until n) {
            id = randomLight()
            ws.roomCount++
            ws.addWindowQuad(id, x, y2, w2, h)
            y2 += g
        }
    }

    /**
     * Adds a tall pair at y 73.15, two short pairs at 87.5 and 94.6, and then 22 single wide rows
     * from 102.35 stepping about 7.1. Every pair shares one id, so each column adds 25 rooms.
     */
    private fun addFacadeRows(sheet: WindowLightController, ax: Float) {
        // Here the name w2 holds the scale factor, not a width.
        val w2 = scaleFactor
        val ws = sheet.windowSheet
        val w = 4.85f * w2
        val h = 9.15f * w2
        val y = 73.15f * w2
        val g = 7.1000004f * w2
        val x = ax
        var id: Int
        id = randomLight()
        ws.roomCount++
        ws.addWindowQuad(id, x, y, w, h)
        ws.addWindowQuad(id, x + g, y, w, h)
        val y2 = 87.5f * w2
        val hw = 4.85f * w2
        val h2 = 3.55f * w2
        id = randomLight()
        ws.roomCount++
        ws.addWindowQuad(id, x, y2, hw, h2)
        ws.addWindowQuad(id, x + g, y2, hw, h2)
        val y3 = 94.6f * w2
        id = randomLight()
        ws.roomCount++
        ws.addWindowQuad(id, x, y3, hw, h2)
        ws.addWindowQuad(id, x + g, y3, hw, h2)
        val w3 = 12.95f * w2
        var y4 = 102.35f * w2
        val g2 = 7.0999985f * w2
        for (i in 0 until 22) {
            id = randomLight()
            ws.roomCount++
            ws.addWindowQuad(id, x, y4, w3, h2)
            y4 += g2
        }
    }

    private fun detachNeonTouch() {
        // The neon is looked up again by name, so b4_mc must still be a container holding neon_mc
        // at detach time. Otherwise the casts throw.
        val neon = (container.getChildByName("b4_mc") as DisplayObjectContainer).getChildByName("neon_mc") as DisplayObjectContainer
        releaseNeonTouch(neon)
    }

    private fun releaseNeonTouch(neon: DisplayObjectContainer) {
        if (context2.frame != 4) {
            tapHandler.detach()
        }
    }

    /**
     * Pushes the context's moment, location and play state to every controller, then reapplies
     * colours. It is the full refresh used on attach and for delta.all.
     */
    private fun refreshItems() {
        for (i in 0 until items.size) {
            val att1 = items[i]
            val lc = att1.lights
            lc.setMoment(context2.moment)
            lc.setLocation(context2.location.info)
            lc.setPlay(isPlaying())
        }
        applyLighting()
    }

    /**
     * fm is filled for the main layer at 1000 and lfm for the light layer at 200. Buildings get fm
     * as their colour transform, and their controllers get lfm through setAirVector.
     */
    private fun applyLighting() {
        val on = context2.weather.isDark
        val fm = ColorTransform.create()
        context2.renderLayer(fm, 1000f)
        val lfm = ColorTransform.create()
        context2.renderLayer(lfm, 200f, "light")
        for (i in 0 until items.size) {
            val att1 = items[i]
            DisplayUtil.setColorTransform3(att1.dob, fm)
            att1.lights.setAirVector(lfm)
        }
        for (i in 0 until lightNodes.size) {
            val node = lightNodes[i]
            // Light nodes are hidden in daylight, and their tint is only updated while they are
            // visible.
            node.isVisible = on
            if (on) {
                DisplayUtil.setColorTransform3(node, lfm)
            }
        }
        for (i in 0 until interactives.size) {
            DisplayUtil.setColorTransform3(interactives[i], lfm)
        }
        // The same fm object is rendered again for the snow layer, after the buildings have
        // received it. The snow nodes then get the snow-layer values, so this call has to stay
        // after the building loop.
        context2.renderLayer(fm, 1000f, "snow")
        for (i in 0 until snowNodes.size) {
            val node = snowNodes[i]
            DisplayUtil.setColorTransform3(node, fm)
        }
    }

    override fun onUpdate(delta: LandscapeDelta) {
        // A full update already ends in applyLighting, so the early return keeps lighting from
        // being applied twice.
        if (delta.all) {
            refreshItems()
            return
        }
        if (delta.light) {
            applyLighting()
        }
    }

    /**
     * Visibility drives only the play state. Moment, location and colours wait for the next
     * onUpdate.
     */
    override fun onVisibleChanged(value: Boolean) {
        for (i in 0 until items.size) {
            val att1 = items[i]
            att1.lights.setPlay(value)
        }
    }

    /**
     * Every builder appends to the shared lists before refreshItems reads them. Building 5 is
     * built before building 4, so the attachments are registered in that order.
     */
    override fun onAttachSetup() {
        buildDowntown1()
        buildDowntown2()
        buildDowntown3()
        buildDowntown5()
        buildDowntown4()
        buildDowntown6()
        buildDowntown7()
        refreshItems()
    }

    /**
     * The neon tap is released first, while b4_mc can still be looked up. Each attachment is then
     * detached, and all four lists are replaced. Without that, a second attach would append
     * duplicates to the old lists.
     */
    override fun onDetach() {
        detachNeonTouch()
        for (i in 0 until items.size) {
            val att1 = items[i]
            att1.detach()
        }
        items = ArrayList()
        lightNodes = ArrayList()
        interactives = ArrayList()
        snowNodes = ArrayList()
    }
}
