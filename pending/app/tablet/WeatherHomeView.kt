package app.tablet

import app.main.StartupController
import app.theme.App
import app.ui4.BaseControl
import app.ui4.Bounds
import rs.lib.mp.event.ObjectEventListener

/**
 * The weather home screen on the stage, the base of the phone and tablet layouts. Preloading
 * builds the children once (createChildren, then doCreate); every validation and every update
 * lays them out again through onResized; the layouts release their children in the container's
 * doBeforeChildrenDispose.
 */
abstract class WeatherHomeView(val view: App) : BaseControl() {
    /**
     * True once preload has built the children; a screen disposed before that has none to
     * release.
     */
    var isPreloaded = false
        private set

    val isCreated: Boolean
        get() = isPreloaded

    /**
     * The screen's time mode; 2 hides the header, the forecast panel and the time bar.
     */
    var timeOffset = 0
        set(value) {
            if (field == value) return
            field = value
            requestLayout()
        }

    /**
     * The top edge of the HUD on the stage, which buttons and panels below it compare themselves
     * with.
     */
    val hudReadConflict = Bounds()

    /**
     * Lays the screen out again when a child changes its size.
     */
    @JvmField
    val layoutListener = ObjectEventListener<Any?> { requestLayout() }

    /**
     * Builds the children once; later calls do nothing.
     */
    fun preload(preloadTask: StartupController) {
        if (isPreloaded) return
        isPreloaded = true
        createChildren()
        doCreate()
        requestLayout()
    }

    protected open fun createChildren() {
    }

    protected open fun doCreate() {
    }

    /**
     * Lays the children out now, for the current size.
     */
    fun update() {
        if (!isPreloaded) return
        onResized()
    }

    protected open fun onResized() {
    }

    /**
     * Lays the children out on the next validation.
     */
    fun requestLayout() {
        invalidate()
    }

    fun refreshLayout() {
        requestLayout()
    }

    override fun onValidate() {
        super.onValidate()
        if (isPreloaded) onResized()
    }

}
