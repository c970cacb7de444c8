/*
 * Draws the time bar's cursor from four externally supplied skins (body, dot, shadow, glow) held
 * in an inner container. rebuildLayout centres a 60% scaled dot on the body, chooses which skins
 * go into the container, colours them from the stage's ui manager and sizes the control to the
 * body. Colouring needs the stage, so layout is built in doStageAdded, which also subscribes to
 * the ui manager's dispatcher so any event there recolours; doStageRemoved unsubscribes. The
 * lateinit skins must be assigned before the control reaches the stage.
 */
package app.timebar

import app.flags.AppBuildInfo
import app.ui4.BaseControl
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil

class CursorView(private val timeBar: TimeBar):BaseControl() {
    /**
     * Reading any of these before assignment throws, so rebuildLayout and updateColors need them
     * set first.
     */
    lateinit var body: DisplayObject
    lateinit var dot: DisplayObject
    lateinit var shadow: DisplayObject
    lateinit var glow: DisplayObject

	/**
	 * Kept apart from alpha so setOpacity can ignore repeated values.
	 */
	private var opacity = 1f
	/**
	 * Holds only the skins, so rebuildLayout can clear and refill it without touching other
	 * children.
	 */
	private val container = DisplayObjectContainer()
    private var darkMode: Boolean = false

    init {
		name = "cursor"
		addChild(container)
	}

    /**
     * The event value is ignored; any ui manager event recolours the skins.
     */
    private val stageListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateColors()
        }
    }

	/**
	 * Needs the stage, because the minor colour comes from its ui manager.
	 */
	private fun updateColors() {
		val st = requireStage()
		val minorColor = st.uiManager.getIntProperty("minorColor")
		val singleShotMode = isWorldEnabled

		setColorLight(minorColor)

		if (this.darkMode) {
			dot.color = 0x70A7C3
			body.color = minorColor
		} else {
			dot.color = minorColor
			body.color = minorColor
		}
        // In dev mode the body and glow take the glow colour instead: light blue while the time
        // bar is focused, white otherwise.
        if (AppBuildInfo.isDevMode()) {
            var glowColor = if (timeBar.isFocused) 0xa9e6ff else 0xffffff
            body.color = glowColor
            glow.color = glowColor
		}
    }


	private fun rebuildLayout() {
		container.removeChildren()
        // The dot is 60% of the body's scale, e.g. body scale 2 gives dot scale 1.2.
        dot.scaleX = body.scaleX * 0.6f
        dot.scaleY = body.scaleY * 0.6f
        var w = DisplayUtil.getWidthOf(body)
		// The dot is centred on the point (w/2, w/2); for a body 20 wide and a dot 12 wide it
		// lands at (4, 4).
		val h = w / 2
        dot.x = w / 2 - DisplayUtil.getWidthOf(dot) / 2
        dot.y = h - DisplayUtil.getHeightOf(dot) / 2
        // In dev mode glow sits under the body and the dot is not shown; otherwise the dot is
        // added last so it draws over the body.
        if (AppBuildInfo.isDevMode()) {
            if (darkMode) {
                container.addChild(glow)
                container.addChild(body)
            } else {
                container.addChild(glow)
                container.addChild(body)
            }
        } else {
            container.addChild(body)
            container.addChild(dot)
        }
        updateColors()

        // Width is read again after recolouring, and invalidateLayout makes onValidate re-pivot to
        // the new size.
        w = DisplayUtil.getWidthOf(body)
		applySize(w.toFloat(), (DisplayUtil.getHeightOf(body)), false)
		invalidateLayout()
	}

	// Off the stage the skins only wait: doStageAdded builds the layout (its colours need the stage).
	fun rebuild() {
		if (isOnStage) rebuildLayout()
	}

	/**
	 * Zero opacity also hides the cursor, and any other value shows it.
	 */
	fun setOpacity(v: Float) {
		if (opacity == v) return
		opacity = v
		alpha = v
		if (isOnStage) updateColors()
		isVisible = v != 0f
    }


	fun setDarkMode(v: Boolean) {
		if (darkMode == v) return
		darkMode = v
		rebuild()
	}

    override fun doStageAdded() {
		super.doStageAdded()

		rebuildLayout()

		val st = requireStage()
		val uiController = st.uiManager
		uiController.eventDispatcher.add(stageListener)
	}

    /**
     * Unsubscribes before the base call, while requireStage can still reach the stage.
     */
    override fun doStageRemoved() {
		val st = requireStage()
        val uiController = st.uiManager
        uiController.eventDispatcher.remove(stageListener)
		super.doStageRemoved()
	}

    /**
     * Pivots at the body's centre, so a body 20 by 30 gets pivot (10, 15) and the cursor is
     * positioned by its middle.
     */
    override fun onValidate() {
		val d = body
		val st = stage ?: return

		val w = DisplayUtil.getWidthOf(d)
		pivotX = w / 2
		pivotY = (DisplayUtil.getHeightOf(d)) / 2
    }

}
