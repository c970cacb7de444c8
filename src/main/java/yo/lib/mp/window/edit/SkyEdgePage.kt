/*
 * Lets the user tune how soft the photo landscape's sky mask edge is, using a slider. doGlStart
 * installs the slider and a header row of buttons, and doGlFinish removes them and cancels any
 * running work. Each slider change writes the blur values into the default view's manifest on the
 * main thread, then reloads the photo on a worker thread through PhotoMaskerTask. At most one task
 * runs at a time: changes made during a run only set a pending flag, and the finish callback
 * starts one more run.
 */
package yo.lib.mp.window.edit

import app.flags.AppBuildInfo
import app.landscape.ui2.Slider as RsSlider
import app.core.Clock
import app.core.Log2
import flow.ScreenLayout
import i18n.Strings
import app.landscape.nightview.PhotoBitmapLoader
import app.landscape.nightview.LandscapeView as PhotoLandscapeView
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.ui.SkinnedContainer
import app.ui4.PulseHighlight
import app.ui4.UiButton
import landscape2.Landscape
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class SkyEdgePage : GlPage(Strings.translate("Sky edge")) {
    /**
     * Set in doGlStart and cleared in doGlFinish; the photoMasker getter throws outside that
     * window.
     */
    private var photoMaskerValue: PhotoBitmapLoader? = null
    /**
     * Set when the slider moves while a task is running, so that one follow-up reload covers every
     * change made during that run.
     */
    private var isPhotoUpdatePending = false
    private var photoMaskerTask: PhotoMaskerTask? = null

    /**
     * Lazy, so one container and slider are built once and reused when the page is started again;
     * the highlight skin is given a fixed colour and full alpha, with its normal keys cleared.
     */
    private val sliderContainer: SkinnedContainer by lazy {
        SkinnedContainer(RsSlider()).apply {
            initialize()
            name = "skyEdgeContainer"
            (defaultSkin as PulseHighlight).apply {
                color = 0x27485D
                alpha = 1f
                normalColorKey = null
                normalAlphaKey = null
            }
        }
    }

    /**
     * The push is posted to the main thread rather than run inside the click handler.
     */
    private val horizonButton: UiButton by lazy {
        createSecondaryButton().apply {
            ensureLabel().text = Strings.translate("Horizon Level")
            onClick.add<Any?> {
                Log2.i("Horizon page")
                Clock.getMainThread().post {
                    host.pushPage(host.horizonPage)
                }
            }
        }
    }

    /**
     * Added to the header row only in debug builds; the landscape id is captured at click time,
     * and the callback marks that landscape's info for reload.
     */
    private val eraseSkyManuallyButton: UiButton by lazy {
        createSecondaryButton().apply {
            ensureLabel().text = Strings.translate("Erase the sky")
            onClick.add<Any?> {
                val nativeUi = host.win.nativeUi
                val landscapeId = host.requireLandscapeId()
                Clock.getMainThread().post {
                    nativeUi.openValdeRo(landscapeId) {
                        LandscapeInfoCollection.get(landscapeId).isReloadPending = true
                    }
                }
            }
        }
    }

    /**
     * Reads the UI root's small font, so it throws if the stage has no root when a lazy button is
     * first built.
     */
    private fun createSecondaryButton(): UiButton {
        return UiButton().apply {
            name = "action-button"
            initialize()
            (upSkin as PulseHighlight).apply {
                normalColorOverride = 0x509265
            }
            fontStyle = (host.win.glView.stage.uiManager.root ?: throw IllegalStateException("Required value was null.")).smallFontStyle
        }
    }

    private val photoMasker: PhotoBitmapLoader
        get() = photoMaskerValue ?: throw IllegalStateException("Required value was null.")

    private val slider: RsSlider
        get() = sliderContainer.content as RsSlider

    /**
     * Press and release do the same work: a save is posted to the main thread and the header bar
     * visibility is refreshed from the slider's drag state.
     */
    internal fun onSliderPress(slider: RsSlider) {
        Clock.getMainThread().post {
            host.requestSave()
        }
        reflectPress()
    }

    internal fun onSliderRelease(slider: RsSlider) {
        Clock.getMainThread().post {
            host.requestSave()
        }
        reflectPress()
    }

    internal fun onSliderValueChange(slider: RsSlider) {
        Log2.i("value=${this.slider.value}")
        reflectPhase(this.slider.value)
    }

    // Maps the slider position onto the mask blur radius and scale
    private fun reflectPhase(value: Float) {
        // The radius always equals the slider value (0.5 gives (12+1-1)/24 = 0.5). The scale falls
        // linearly, from 0.2/0.9 ≈ 0.222 at 0 to 0.1/0.9 ≈ 0.111 at 1.
        val blurRadius = (value * 24f + 1f - 1f) / 24f
        val blurScale = (0.2f - 0.1f * value) / 0.9f
        Log2.i("blur, radius=$blurRadius, scale=$blurScale")
        // Manifest and mainInfo are looked up now, and the posted block edits them inside
        // modifySealed, flags a manifest delta, then applies it.
        val manifest = landscape.requireInfo().getDefaultView().manifest
        val mainInfo = landscape.requireInfo().mainInfo
        Clock.getMainThread().post {
            manifest.modifySealed {
                manifest.maskBlurRadius = blurRadius
                manifest.maskBlurScale = blurScale
            }
            mainInfo.requestDelta().setManifest(true)
            mainInfo.apply()
        }
        // Starts a reload right away when idle; otherwise the running task's finish callback picks
        // up the pending flag.
        if (photoMaskerTask == null) {
            startPhotoUpdate()
        } else {
            isPhotoUpdatePending = true
        }
    }

    private fun reflectPress() {
        // The header bar is shown only while the drag state equals 1.
        val visible = slider.getDragState() == 1
        screen.headerBar.isVisible = visible
    }

    private fun startPhotoUpdate() {
        // Cleared before the task is created, so a change arriving during this run sets it again
        // and triggers exactly one rerun.
        isPhotoUpdatePending = false
        val task = PhotoMaskerTask(photoMasker, landscape)
        task.setOnFinishCallbackFun {
            photoMaskerTask = null
            if (isPhotoUpdatePending) {
                startPhotoUpdate()
            }
        }
        photoMaskerTask = task
        task.start()
    }

    override fun doGlFinish() {
        // Cleared before the cancel below, which runs the finish callback at once; a pending
        // update would otherwise start a new task.
        isPhotoUpdatePending = false
        // Only a running task is cancelled; a finished one already cleared photoMaskerTask in its
        // callback.
        photoMaskerTask?.let {
            if (it.isRunning()) {
                it.cancel()
            }
        }
        photoMaskerValue = null
        screen.getFooter().isVisible = true
        slider.changed.remove(this::onSliderValueChange)
        slider.dragStarted.remove(this::onSliderPress)
        slider.dragEnded.remove(this::onSliderRelease)
        screen.removeChild(sliderContainer)
        screen.setTopInset(0)
        // Each button's parent is the layout container created in doGlStart, so this removes that
        // container from host.hContainer.
        horizonButton.parent?.parent?.removeChild(horizonButton.requireParent())
        eraseSkyManuallyButton.parent?.parent?.removeChild(eraseSkyManuallyButton.requireParent())
    }

    override fun doGlStart() {
        super.doGlStart()
        // The page cannot work without main info, because reflectPhase writes through it.
        if (!landscape.requireInfo().isMainInfoAvailable()) {
            throw IllegalStateException("mainInfo missing")
        }
        val view = landscape.requireInfo().getDefaultView()
        photoMaskerValue = PhotoBitmapLoader(view)
        screen.getFooter().isVisible = false
        slider.formatter = object : RsSlider.ValueFormatter() {
            override fun format(value: Float): String = Clock.formatFloat(value, "%.2f")
        }
        slider.setFontStyle(screen.requireStage().uiManager.requireRoot().mediumFontStyle)
        // Because reflectPhase maps value to radius one to one, the stored radius puts the slider
        // back at its last position.
        slider.value = landscape.requireInfo().getDefaultView().manifest.maskBlurRadius
        slider.setMinValue(0f)
        slider.setMaxValue(1f)
        slider.text = Strings.translate("Sky edge")
        slider.showValue = false
        slider.changed.add(this::onSliderValueChange)
        slider.dragStarted.add(this::onSliderPress)
        slider.dragEnded.add(this::onSliderRelease)
        val layout = ScreenLayout().apply {
            setGap(screen.gap)
        }
        val layoutContainer = LayoutContainer(layout)
        // Index 0 puts the button row ahead of any existing children of hContainer.
        host.hContainer.addChildAt(layoutContainer, 0)
        layoutContainer.addChild(horizonButton)
        if (AppBuildInfo.Flags.isDebug()) {
            layoutContainer.addChild(eraseSkyManuallyButton)
        }
        screen.addChild(sliderContainer)
        // 16 units scaled by dpiScale, so a scale of 2 gives 32 pixels of padding on each side.
        val pad = screen.requireStage().uiManager.dpiScale * 16f
        slider.setLeftPadding(pad)
        slider.setRightPadding(pad)
        slider.setTopPadding(pad)
        slider.setBottomPadding(pad)
        slider.revalidate()
        // The slider is revalidated first, so its height is current and the screen's content
        // starts below it.
        screen.setTopInset(slider.getHeight().toInt())
    }

    override fun doLayout() {
        // Places the slider container directly under the header bar at full screen width; it must
        // already be on the stage.
        if (sliderContainer.stage == null) {
            throw IllegalStateException("Required value was null.")
        }
        sliderContainer.x = 0f
        sliderContainer.y = screen.headerBar.y + screen.headerBar.height
        sliderContainer.setWidth(screen.width)
    }

    private class PhotoMaskerTask(
        val photoMasker: PhotoBitmapLoader,
        val landscape: Landscape
    ) : CoroutineTask(Clock.getWorkerThread()) {
        /**
         * Runs on the worker thread passed to CoroutineTask; the results are applied in doFinish.
         */
        override fun doRun() {
            photoMasker.load()
        }

        override fun doFinish(e: TaskEvent) {
            // A cancelled load is released here; after that, nothing is applied unless the task
            // succeeded.
            if (isCancelled()) {
                photoMasker.release()
            }
            if (!isSuccess()) return
            // The scene must be a PhotoLandscapeView with a photo texture, or this throws.
            val scene = landscape.getScene() as PhotoLandscapeView
            val texture = scene.photoTexture ?: throw IllegalStateException("Required value was null.")
            texture.setBitmap(photoMasker.photoBitmap)
            texture.wrapMode = photoMasker.sampleSize
            Log2.i("SkyEdgePage, photo applied, sampleSize=${photoMasker.sampleSize}")
            // Released once its bitmap has been handed to the texture.
            photoMasker.release()
        }
    }

    companion object {
        const val MIN_BLUR_SCALE = 0.1f
    }
}
