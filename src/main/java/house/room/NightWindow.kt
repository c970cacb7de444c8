/*
 * Binds one named window's night, front and day display objects in the house container to the
 * room's light state. onPrepare finds those objects by the window name and places the optional
 * content over the night back image. It then subscribes to the renderer's changed event, so every
 * light change re-runs updateVisibility and then apply. apply tints whichever set is visible and
 * enables taps only while the house light level is at or below 0.7. A tap toggles the light
 * through LightSwitchListener unless the content handles it, and onFinish and dispose undo the
 * subscription and the content placement.
 */
package house.room

import app.ui3.TapListener
import gl.particles.Vector2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PixiEvent

open class NightWindow(room: SceneLayer, private val name: String) : RoomItem(room) {

    companion object {}

    private lateinit var nightHostBackMc: DisplayObjectContainer // parent for nightBackMc and added content
    private var frontMc: DisplayObjectContainer? = null
    private lateinit var nightBackMc: DisplayObjectContainer
    private var dayBackMc: DisplayObjectContainer? = null
    /**
     * True only between onPrepare and onFinish; setContent reads it to know whether the content is
     * currently a child of nightHostBackMc.
     */
    private var active2 = false
    private var content: NightWindowContent? = null
    /**
     * Caches the last applied state so setInteractiveState can skip repeats, since apply calls it
     * on every light change.
     */
    private var interactive = false
    private val dayListeners: TapListener = TapListener()
    private val frontListeners: TapListener = TapListener()
    private val nightListeners: TapListener = TapListener()
    private val lightSwitchListener = LightSwitchListener(room, this)
    private val stateListener = ObjectEventListener<Any?> {
        updateVisibility()
    }

    private fun findNamedChild(): DisplayObject? {
        return house.roomsLightContainer?.getChildByName(name)
    }

    /**
     * Converts the night back's origin to landscape coordinates and maps x onto -1..1 as the sound
     * position, e.g. 0 gives -1, half the full width gives 0 and the full width gives 1; returns
     * silently without a sound handle.
     */
    private fun playSwitchSound(toOn: Boolean) {
        val landscapeView = room.house.requiredContext
        val soundManager = landscapeView.context.getSoundHandle() ?: return
        val v = Vector2(0f, 0f)
        var edx = nightBackMc.localToGlobal(v)
        edx = landscapeView.requireDob().globalToLocal(edx)
        val position = edx.x / landscapeView.getFullWidth() * 2 - 1
        soundManager.startSound("core/light_switch", 0.1f, position, 0)
    }

    /**
     * Needs onPrepare to have run, because nightBackMc is lateinit; apply at the end keeps tint
     * and tap handling in step with the new visibility.
     */
    private fun updateVisibility() {
        val lightOn = room.renderer.lightOn
        findNamedChild()?.isVisible = lightOn
        frontMc?.isVisible = lightOn
        nightBackMc.isVisible = lightOn
        content?.let { it.isVisible = lightOn }
        dayBackMc?.let { it.isVisible = !lightOn }
        apply()
    }

    /**
     * Every present piece shares the single lightSwitchListener, so a tap on any of them has the
     * same effect.
     */
    private fun setInteractiveState(value: Boolean) {
        if (interactive == value) return

        interactive = value

        frontMc?.let { it.isInteractive = value }
        nightBackMc.isInteractive = value
        dayBackMc?.isInteractive = value

        if (interactive) {
            frontMc?.let {
                frontListeners.attach(it, lightSwitchListener)
            }
            nightListeners.attach(nightBackMc, lightSwitchListener)
            if (dayBackMc != null) {
                dayListeners.attach(dayBackMc ?: error("Required value was null."), lightSwitchListener)
            }
            return
        }

        if (frontMc != null) {
            frontListeners.detach()
        }
        nightListeners.detach()
        // dayBackMc may be absent, in which case dayListeners was never attached.
        if (dayListeners.isAttached) {
            dayListeners.detach()
        }
    }

    /**
     * Fails with an error when windows_night or the named back child is missing; the renderer
     * subscription comes after all lookups so updateVisibility sees every piece.
     */
    override fun onPrepare() {
        active2 = true
        val root = house.container
        val windowsNight = root.getChildByNameOrNull("windows_night") as DisplayObjectContainer? ?: error(
            "windowsNight is null, house=" + house.name + ", landscape=" + room.house.landscape.info?.id
        )
        val front = windowsNight.getChildByNameOrNull("front") as DisplayObjectContainer?
        if (front != null) {
            frontMc = front.getChildByNameOrNull(name) as DisplayObjectContainer?
        }
        var back = windowsNight.getChildByNameOrNull("back") as DisplayObjectContainer?
        nightHostBackMc = back ?: windowsNight
        back = nightHostBackMc.getChildByNameOrNull(name) as DisplayObjectContainer? ?: error("backMc is null, name=" + name)
        nightBackMc = back
        val dayWindows = house.container.getChildByNameOrNull("windows_day") as DisplayObjectContainer?
        if (dayWindows != null) {
            dayBackMc = dayWindows.getChildByNameOrNull(name) as DisplayObjectContainer?
        }
        // Content is placed at the night back's position in the same parent and sized to its
        // bounds, starting with the current light's visibility.
        content?.let {c ->
            nightHostBackMc.addChild(c)
            c.x = nightBackMc.x
            c.y = nightBackMc.y
            c.setSize(DisplayUtil.getWidthOf(nightBackMc), DisplayUtil.getHeightOf(nightBackMc))
            c.isVisible = room.renderer.lightOn
            c.onShow()
        }
        room.renderer.changed.addListener(stateListener)
        updateVisibility()
    }

    /**
     * setInteractiveState(false) detaches every tap listener once the window leaves the scene.
     */
    override fun onFinish() {
        room.renderer.changed.removeListener(stateListener)
        content?.let { c ->
            nightHostBackMc.removeChild(c)
            c.onHide()
        }
        active2 = false
        setInteractiveState(false)
    }

    /**
     * setContent(null) removes the content from the scene only while active2 is still true.
     */
    override fun dispose() {
        room.renderer.changed.removeListener(stateListener)
        content?.dispose()
        setContent(null)
    }

    override fun onActiveChanged(value: Boolean) {
        content?.isPlay = value
    }

    /**
     * When lit, only the night pieces and content get airColorTransform; when dark, only the day
     * back gets colorTransform.
     */
    override fun apply() {
        if (room.renderer.lightOn) {
            findNamedChild()?.setColorTransform(airColorTransform)
            frontMc?.setColorTransform(airColorTransform)
            nightBackMc.setColorTransform(airColorTransform)
            content?.setColorTransform(airColorTransform)
        } else {
            dayBackMc?.setColorTransform(colorTransform)
        }
        setInteractiveState(room.house.lightLevel <= 0.7f)
    }

    fun getContent(): NightWindowContent? {
        return this.content
    }

    /**
     * The new value is not added here; onPrepare adds it the next time the window is prepared.
     */
    fun setContent(value: NightWindowContent?) {
        if (this.content != null) {
            if (active2) {
                nightHostBackMc.removeChild(content!!)
            }
        }
        content = value
    }

    internal class LightSwitchListener(
        private val room: SceneLayer,
        private val window: NightWindow
    ) : TapListener.TapHandler() {
        /**
         * Content that returns true from applyLight consumes the tap, so no sound plays and the
         * light is not forced.
         */
        override fun onTap(e: PixiEvent) {
            val toOn = !room.renderer.lightOn
            val content = window.getContent()
            if (content != null && content.applyLight(toOn)) return
            window.playSwitchSound(toOn)
            room.renderer.setForced(toOn)
        }
    }

}
