/*
 * Shows a country flag on a pole in this landscape part, tints it, and swaps it when the location
 * changes. createPreloadTask builds the texture task, and FlagLoadCallback handles its finish: it
 * clears any old flag, records the country code and adds the sprites if the part is attached.
 * onAttached adds the sprites when the preload already succeeded, then subscribes to location
 * changes. onDetach unsubscribes and clears. A non-null flagImage means the pole and flag are
 * children of container. countryCode is set only when a load succeeds and is reset on clear.
 */
package app.flag

import app.animation4.FlagRenderer
import app.log3.AppLog
import app.core.DebugFlags
import app.scene.AppdataTextureTask
import color.ColorTransform
import landscape.LandscapeDelta
import landscape2.LandscapePart
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.BitmapTaskBase
import rs.lib.mp.pixi.Texture as MpTexture
import rs.lib.mp.pixi.QuadShape
import rs.lib.mp.task.DelayedTask
import rs.lib.mp.task.Task2
import yo.lib.mp.model.location.LocationDelta

class FlagView(
    id: String,
    pseudoZ: Float,
) : LandscapePart(id) {
    private var margin = 2.5f
    private var borderColor = 0xaaaaaa
    private var flagTask: BitmapTaskBase? = null
    private var countryCode: String? = null
    var flagImage: FlagRenderer? = null
        private set

    @JvmField
    var baseY = 0f

    @JvmField
    var widthDp = 40f

    @JvmField
    var heightDp = 0f
    private var animator: FlagAnimator? = null
    private var tintAmount = 0.25f
    private val colorMatrix = ColorTransform.create()

    /**
     * Reacts only to full or switched location deltas. In a questionable region any shown flag is
     * removed. Otherwise a new flag loads only when the resolved code differs from the current
     * countryCode.
     */
    private val locationListener =
        ObjectEventListener<Any?> { e ->
            val delta = (e as DeltaEvent).delta as LocationDelta
            if (delta.all || delta.switched) {
                if (isQuestionableRegion2) {
                    if (flagImage != null) {
                        clearFlag()
                    }
                } else {
                    val cc = resolveCountryCode()
                    if (countryCode != cc) {
                        loadFlag(cc)
                    }
                }
            }
        }

    init {
        setPseudoZ(pseudoZ)
    }

    /**
     * Computed from heightDp times scaleFactor and truncated, e.g. heightDp 60 and scaleFactor 2
     * give 120. It serves as the animator's starting y and sets the pole length.
     */
    val scaledWidth: Int
        get() = (heightDp * scaleFactor).toInt()

    val scaledOffsetY: Int
        get() = (baseY * scaleFactor).toInt()

    override fun onAttached() {
        AppLog.info("doAttach(), this=$this")
        val task = flagTask
        // If the preload finished before attach, the callback could not add the sprites because
        // the part was not attached, so they are added here.
        if (task != null && task.isSuccess) {
            addFlagSprite(task.texture as MpTexture)
        }
        context2.location.onChange.addListener(locationListener)
    }

    override fun createPreloadTask(): Task2? {
        // Returns null in a questionable region, so nothing is preloaded.
        if (isQuestionableRegion2) return null

        AppLog.info("doCreatePreloadTask(), this=$this")
        var cc = resolveCountryCode()
        // Either debug flag forces the "us" flag whatever the location.
        if (DebugFlags.consentGiven || DebugFlags.bannersEnabled) {
            cc = "us"
        }
        countryCode = cc
        val task = createFlagTask(cc)
        flagTask = task
        // Waits 500 ms before the load, and isContinueOnError keeps a failed flag download from
        // failing the enclosing preload.
        val delayed = DelayedTask(500L, task)
        delayed.isContinueOnError = true
        return delayed
    }

    override fun onDetach() {
        AppLog.info("doDetach(), this=$this")
        context2.location.onChange.removeListener(locationListener)
        // clearFlag throws when no flag is shown, hence the guard.
        if (this.flagImage != null) {
            clearFlag()
        }
    }

    override fun onDispose() {
        AppLog.info("doDispose(), this=$this")
        // Cancels a load still in flight so its callback cannot add sprites after disposal.
        flagTask?.let {
            it.cancel()
            flagTask = null
        }
    }

    private inner class FlagLoadCallback(
        private val task: AppdataTextureTask,
        private val view: FlagView,
        private val countryCode: String,
    ) : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            // On failure nothing changes, so any previous flag stays shown.
            if (!task.isSuccess) return
            val texture = task.texture as MpTexture
            // The GPU texture is built on the renderer thread and skipped if the texture was
            // disposed in the meantime.
            view.getRenderer2().threadController.post { if (!texture.disposed) texture.createTexture() }
            // Clears first so an old pole and flag never stay next to the new ones.
            if (view.flagImage != null) view.clearFlag()
            view.countryCode = countryCode
            if (view.attached) view.addFlagSprite(texture)
        }
    }

    private fun createFlagTask(cc: String): BitmapTaskBase {
        val path = "flag/256/$cc.png"
        val task = AppdataTextureTask(getRenderer2(), path, 604800000L)
        task.setQuality(4)
        // Each time the task starts, it is registered with the landscape.
        task.onStartSignal.add { _: Any? -> landscape.addTask(task) }
        task.onFinishSignal.subscribe(FlagLoadCallback(task, this, cc))
        return task
    }

    private fun resolveCountryCode(): String {
        // Falls back to "us" when the location has no country code.
        return context2.location.requireInfo().findCountryCode() ?: "us"
    }

    private val isQuestionableRegion2: Boolean
        get() = context2.location.requireInfo().isQuestionableRegion()

    /**
     * Unlike the preload, this starts at once with no delay. The previous task is cancelled so
     * only the latest code can finish.
     */
    private fun loadFlag(cc: String) {
        flagTask?.cancel()
        val newTask = createFlagTask(cc)
        newTask.start()
        flagTask = newTask
    }

    private fun addFlagSprite(tex: MpTexture) {
        val cont = container
        val scaleFactor = scaleFactor

        // Pole
        val quad = QuadShape()
        // With scaledOffsetY 20 and scaledWidth 120, the pole starts at y -100 and is 100 px tall,
        // so it ends at 0. Its width is margin times scaleFactor, e.g. 2.5 * 2 = 5.
        quad.y = (scaledOffsetY - scaledWidth).toFloat()
        quad.setSize((margin * scaleFactor), (scaledWidth - scaledOffsetY).toFloat())
        quad.color = borderColor
        cont.addChild(quad)

        val widthPx = (widthDp * scaleFactor).toInt()
        // A texture of 256 x 128 with widthDp 40 and scaleFactor 2 gives widthPx 80 and heightPx
        // 256 * 80 / 128 = 160.
        val heightPx = (tex.width * widthPx / tex.height.toFloat()).toInt()
        val windSpeed = context2.windSpeed

        val flag = FlagRenderer(tex)
        flag.y = (scaledOffsetY - scaledWidth).toFloat()
        flag.setAnchor(heightPx, widthPx)
        flag.setWindStrength(windSpeed)
        cont.addChild(flag)

        flagImage = flag
        updateColorTransform()
        // The slide animation runs only when the day passes isNotableDate(5) and the context is
        // visible. It then repositions the flag starting from y = scaledWidth.
        if (context2.momentModel.day.isNotableDate(5) && context2.isVisible()) {
            val anim = FlagAnimator(this)
            anim.start()
            animator = anim
        }
    }

    /**
     * Needs both flagImage and dob, and checkNotNull throws if either is null. It refreshes the
     * wind strength, tints toward white by tintAmount, and then combines in the context's color
     * matrix for pseudoZ.
     */
    private fun updateColorTransform() {
        val windSpeed = context2.windSpeed
        val flag = checkNotNull(flagImage)
        val dob = checkNotNull(this.dob)

        flag.setWindStrength(windSpeed)
        val transform = dob.requestColorTransform()
        ColorTransform.setTint(transform, 0xffffff, tintAmount)
        context2.updateColorTransform(colorMatrix, pseudoZ)
        ColorTransform.combine(transform, colorMatrix, transform)
        dob.applyColorTransform()
    }

    private fun clearFlag() {
        // Callers must check flagImage first.
        if (flagImage == null) throw IllegalStateException("myFlag is null")

        animator?.let {
            it.stopIfRunning()
            animator = null
        }

        // Removes every child of container, both pole and flag.
        container.removeChildren()
        flagImage = null
        countryCode = null
    }

    override fun onUpdate(delta: LandscapeDelta) {
        // Only weather, light or full changes alter wind and color, and only when a flag is shown.
        if (flagImage == null) return

        if (delta.all || delta.weather || delta.light) {
            updateColorTransform()
        }
    }
}
