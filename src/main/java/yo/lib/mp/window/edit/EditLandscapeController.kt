/*
 * Runs a landscape-editing session over the weather window, either as a wizard that walks a fixed
 * page sequence from a photo-pick page or as a single page opened for an existing landscape.
 * Public calls run on the Clock thread, which checkThread enforces, while changes to the screen's
 * bottom container, the next button and the window mode are posted to the GL thread controller.
 * Assigning `page` cancels the old page, subscribes to the new page's finish signal and starts it,
 * waiting for resume if the window is paused. A page that finishes without error advances the
 * wizard or completes the session. Disk saves and deletes go one at a time through the
 * currentDiskTask slot, and a queued save runs before queued deletes.
 */
package yo.lib.mp.window.edit

import app.core.Clock
import app.core.Log2
import app.ui4.UiButton
import gl.particles.Vector2
import app.tablet.WeatherHomeView
import image.ImageData
import java.util.concurrent.atomic.AtomicReference
import app.layout.Layout
import app.layout.VerticalLayout
import i18n.Strings
import app.landscape.nightview.LandscapeView
import rs.lib.mp.RsError
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.pixi.Point2
import rs.lib.mp.task.NoOpTask
import rs.lib.mp.task.Task2
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.ui.AlignedBox
import landscape2.Landscape
import app.telemetry.CrashReporting
import photo.PhotoPickConfig
import app.main.YoWindow
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.SaveLandscapeToFolderTask

/**
 * start() and finish() must alternate: start() throws when isRunning is already true and finish()
 * throws when it is false.
 */
class EditLandscapeController(val win: YoWindow) {
    /**
     * Dispatched after each page start in startPage, so listeners can re-read glTitle, showTitle
     * and showUpButton.
     */
    val onTitleChange = EventDispatcher2()

    /**
     * Invoked at most once per session: finish() and the editPage open-error path both null it
     * right after calling it.
     */
    private var callback: ((Boolean, RsError?) -> Unit)? = null
    /**
     * Becomes true only in done() and is reported as the callback's first argument; startWizard
     * and editPage reset it to false.
     */
    private var isComplete = false
    private var isRunning = false

    /**
     * Whether this controller is open
     */
    var isOpen = false

    /**
     * Set once dispose() has been called
     */
    var isDisposing = false

    /**
     * Every block posted here that touches UI first checks isDisposing and returns early once
     * dispose() has begun.
     */
    private val glThreadController: ThreadController
        get() = this.win.glThreadController
    val screen: WeatherHomeView
        get() = this.win.glView.screen

    /**
     * A landscape of the screen (not the controller).
     */
    private val landscape: Landscape
        get() = this.screen.landscape

    /**
     * Landscape id being edited.
     * It is null when the wizard starts.
     */
    var landscapeId: String? = null

    /**
     * Landscape id as opened.
     * The landscape with this id is deleted when the current landscape is discarded.
     */
    var openedLandscapeId: String? = null
        private set

    var photoJpg: ImageData? = null

    /**
     * Decides the wizard branch after calveDorPage: a non-null mask leads to skyEdgePage,
     * otherwise to panPage; finish() clears it.
     */
    var maskPng: ImageData? = null

    /**
     * Cancelled and cleared when the controller finishes.
     */
    var waitScreenManualTask: NoOpTask? = null
    /**
     * When false, getNextWizardPage returns null, so the action button always acts as Finish.
     */
    var isWizardMode = false
    lateinit var firstPage: Page

    /**
     * Created on first access, which happens inside GL-thread posts; the minimum width scales with
     * DPI, e.g. dpiScale 2 gives 240.
     */
    private val nextButton by lazy {
        UiButton().apply {
            name = "action-button"
            initialize()
            setMinWidth(120f * win.glView.stage.uiManager.dpiScale)
        }
    }
    lateinit var hContainer: AlignedBox
    private lateinit var oldBottomContainerLayout: Layout

    /**
     * The listener objects are kept as fields so the same instances can be removed in the page
     * setter and in finish().
     */
    private val pageFinishListener = EditLandscapeControllerPageClosure4(this)
    private val screenLayoutListener = EditLandscapeControllerStartClosure1x1(this)
    private val nextButtonListener = EditLandscapeControllerStartClosure1x2(this)

    /**
     * The current page being displayed
     */
    var page: Page? = null
        set(value) {
            Clock.threadController.checkThread()

            val pendingPage = this.pendingPage
            // Setting a page while another is waiting for the window to resume throws; onResume or
            // dispose must clear pendingPage first.
            check(pendingPage == null) {
                "pendingPage is not null, value=$pendingPage"
            }

            // Assigning the current page again does nothing, so it is neither cancelled nor
            // restarted.
            if (field == value) return

            // The old page is detached before it is cancelled, so any finish it signals while
            // being cancelled is not routed to onPageFinish.
            field?.onFinish?.remove(pageFinishListener)
            if (field?.isRunning == true) {
                field?.cancel()
            }
            field = value
            value?.onFinish?.add(pageFinishListener)
            value?.host = this
            // While the controller is not running, the page is only wired up. startWizard and
            // editPage set the page before start(), and start() then launches it itself.
            if (this.isRunning && value != null) {
                startPageWhenResumed(value)
            }
        }
    /**
     * Return target set by pushPage; while it is non-null, both the action button (labelled Done)
     * and back navigation go back to it.
     */
    private var popPage: Page? = null
    private var pendingPage: Page? = null
    /**
     * Delete tasks in FIFO order; they run only when no save is pending and no other disk task is
     * active.
     */
    private val deleteTasks = ArrayList<Task2>()
    /**
     * At most one disk task runs at a time; its finish handler clears this slot and picks the next
     * operation.
     */
    internal var currentDiskTask: Task2? = null
    /**
     * At most one save waits here; repeated save requests reuse it until checkNextDiskOperation
     * moves it into currentDiskTask.
     */
    private var pendingSaveTask: SaveLandscapeToFolderTask? = null
    /**
     * Holds the name of the last started delete task; it is used only to log a warning when a save
     * targets the same id.
     */
    private var lastDeletedLandscapeId: String? = null
    /**
     * Pages left through openWizardNextPage; onBackAction pops them and start() clears the stack.
     */
    private val wizardPageStack = ArrayList<Page>()

    /// WIZARD

    var imageSource: PhotoPickConfig.Source? = null

    /**
     * Starts the wizard with the photo picking page.
     */
    fun startWizard(imageSource: PhotoPickConfig.Source, callback: ((Boolean, RsError?) -> Unit)? = null) {
        Clock.threadController.checkThread()
        // A leftover wait-screen task means the previous session never finished, so a new one is
        // refused.
        check(waitScreenManualTask == null)
        this.callback = callback
        isOpen = true
        glThreadController.post { win.mode = YoWindow.UiMode.EDIT_LANDSCAPE }
        this.imageSource = imageSource
        isWizardMode = true
        isComplete = false
        // Each wizard run gets a new pick page, which getNextWizardPage later compares by
        // identity.
        firstPage = NativePickPhotoPage(imageSource)
        // The page is set while isRunning is still false, so the setter only attaches listeners;
        // start() below starts it.
        page = firstPage
        landscapeId = null
        openedLandscapeId = null
        start()
    }

    /**
     * A pending save is served before any delete. For example, with a pending save and two queued
     * deletes, the save runs first and the deletes then run in queue order, each finish handler
     * calling this method again.
     */
    fun checkNextDiskOperation() {
        Clock.threadController.checkThread()
        // Only one disk operation runs at a time; the next one is picked up when the current
        // task's finish handler calls back here.
        if (currentDiskTask != null) return
        val saveTask = this.pendingSaveTask
        if (saveTask != null) {
            val landscapeId = saveTask.landscapeId
            if (landscapeId == this.lastDeletedLandscapeId) {
                Log2.warning("save after delete")
            }
            this.pendingSaveTask = null
            currentDiskTask = saveTask
            saveTask.onFinishSignal.addOnce<Any?> {
                Log2.info("Disk", "Author landscape save finished. landscapeId=${this.landscapeId}")
                this.currentDiskTask = null
                checkNextDiskOperation()
            }
            Log2.info("Disk", "Before saveTask.start(), landscapeId=${this.landscapeId}")
            saveTask.start()
            return
        }
        if (deleteTasks.isNotEmpty()) {
            // removeAt(0) keeps deletes in the order discardCurrentLandscape queued them.
            val task = deleteTasks.removeAt(0)
            this.lastDeletedLandscapeId = task.name
            currentDiskTask = task
            task.onFinishSignal.addOnce(EditLandscapeControllerCheckNextDiskOperationClosure2(task, this))

            Log2.info("Disk", "before deleteTask.start(), task.name=${task.name}")
            task.start()
        }
    }

    /**
     * Throws IllegalStateException when no id is set, as at the start of the wizard.
     */
    fun requireLandscapeId(): String {
        return checkNotNull(landscapeId)
    }

    /**
     * Several calls made before the disk slot frees collapse into one pending save.
     */
    fun requestSave() {
        requestPendingSaveTask()
        checkNextDiskOperation()
    }

    /**
     * A save that is already running is no longer pending, so a request during it creates a second
     * save that runs after the first.
     */
    fun requestPendingSaveTask(): SaveLandscapeToFolderTask {
        Clock.threadController.checkThread()
        var result = this.pendingSaveTask
        if (result == null) {
            val landscapeId = requireLandscapeId()
            if (landscapeId == this.lastDeletedLandscapeId) {
                Log2.warning("save after delete, lastDeletedLandscapeId=${this.lastDeletedLandscapeId}")
            }
            result = SaveLandscapeToFolderTask(YoModel.landscapeDiskRepository, landscapeId)
            this.pendingSaveTask = result
        }
        return result
    }

    fun dispose() {
        Log2.debug("EditLandscapeController.dispose()")
        // Set first so that GL blocks already queued return early instead of touching the screen.
        isDisposing = true
        // pendingPage is cleared before finish(), because finish() assigns page = null and the
        // setter refuses while a page is pending.
        if (pendingPage != null) {
            pendingPage = null
            Log2.debug("dispose(), onResume listener removed")
            win.onResume.remove(EditLandscapeControllerDisposeClosure(this))
        }
        Clock.threadController.checkThread()
        finish()
    }

    /**
     * Opens the given page; if a landscape id is passed, the landscape is opened first.
     */
    fun editPage(page: Page, landscapeId: String? = null, callback: (Boolean, RsError?) -> Unit) {
        Clock.threadController.checkThread()
        check(waitScreenManualTask == null)
        this.callback = callback
        isOpen = true
        glThreadController.post { win.mode = YoWindow.UiMode.EDIT_LANDSCAPE }
        isWizardMode = false
        isComplete = false
        if (landscapeId != null) {
            this.landscapeId = landscapeId
            // On error the session never starts, so finish() is not called. The state and window
            // mode are reset here and the callback gets (false, error).
            openLandscape { error ->
                if (error != null) {
                    this.isOpen = false
                    this.isWizardMode = false
                    glThreadController.post {
                        if (this.isDisposing) return@post
                        win.mode = YoWindow.UiMode.REGULAR
                    }
                    this.callback?.invoke(false, error)
                    this.callback = null
                } else {
                    this.page = page
                    start()
                }
            }
        } else {
            // The selected landscape is recorded as opened, so discardCurrentLandscape would
            // delete it.
            this.landscapeId = YoModel.landscapeManager.getSelectedLandscapeId()
            openedLandscapeId = landscapeId
            this.page = page
            start()
        }
    }

    /**
     * isComplete is set before finish(), so the callback receives true. In wizard mode the new
     * landscape is also selected for the main location with that location's stored binding.
     */
    private fun done() {
        this.isComplete = true
        Log2.info("AuthorLandscape.Wizard", "done: isWizardMode=$isWizardMode")
        if (isWizardMode) {
            val geoLandscapeBinding = GeoLandscapeBinding.read(this.win.model.location.requireMainInfo().id)
            this.win.selectLandscapeForLocation(requireLandscapeId(), geoLandscapeBinding)
        }
        win.nativeUi.onLandscapeStorageCheck()
        finish()
    }

    /**
     * Deletes openedLandscapeId, not landscapeId, and clears it, so a second call before another
     * open does nothing.
     */
    private fun discardCurrentLandscape() {
        val landscapeDiskRepository = YoModel.landscapeDiskRepository
        val landscapeId = openedLandscapeId
        if (landscapeId != null) {
            Log2.info("AuthorLandscape.Wizard", "deleting:  landscape ${this.landscapeId}")
            val task = landscapeDiskRepository.deleteLandscape(landscapeId)
            this.deleteTasks.add(task)
            checkNextDiskOperation()
            this.openedLandscapeId = null
            this.win.updateLandscape(true)
        }
    }

    /**
     * The label is computed on the Clock thread and applied on the GL thread. It reads Next when
     * another wizard page follows, Finish otherwise, and Done whenever a pushed page can be
     * returned to.
     */
    private fun updateNextButton() {
        Clock.threadController.checkThread()
        val nextKey = "Next"
        val finishKey = "Finish"
        var text = Strings.translate(if (this.isWizardMode && getNextWizardPage() != null) nextKey else finishKey)
        if (popPage != null) {
            text = Strings.translate("Done")
        }
        glThreadController.post {
            if (this.isDisposing) return@post
            val page = this.page
            // && binds tighter than ||, so the button shows when the page requires it, or whenever
            // popPage is set.
            nextButton.isVisible = page != null && page.isNextButtonRequired || this.popPage != null
            nextButton.ensureLabel().text = text
            nextButton.invalidate()
        }
    }

    /**
     * Button clicks arrive on the GL thread and are moved to the Clock thread, where page state is
     * owned.
     */
    internal fun onNextButtonAction(view: UiButton) {
        Clock.threadController.post {
            if (this.isDisposing) return@post
            onNextOrFinishAction()
        }
    }

    /**
     * Returning from a pushed page comes first. Otherwise the next wizard page opens, and with
     * none left the session completes through done().
     */
    private fun onNextOrFinishAction() {
        Clock.threadController.checkThread()
        Log2.debug("onNextOrFinishAction(), page=$page")
        Log2.info("AuthorLandscape.Wizard", "onNextOrFinishAction: $page")
        if (this.popPage != null) {
            page = popPage
            popPage = null
            return
        }
        val nextPage = getNextWizardPage()
        Log2.debug("nextPage=$nextPage")
        Log2.info("AuthorLandscape.Wizard", "next page $nextPage")
        if (nextPage == null) {
            done()
        } else {
            openWizardNextPage(nextPage)
        }
    }

    /**
     * The page being left is stacked so onBackAction can return to it.
     */
    private fun openWizardNextPage(page: Page) {
        val currentPage = this.page
        if (currentPage != null) {
            wizardPageStack.add(currentPage)
        }
        this.page = page
    }

    /**
     * Returns false only when no session is open. Otherwise Back returns from a pushed page, steps
     * back through the stack or finishes.
     */
    fun onBackAction():Boolean {
        Log2.info("AuthorLandscape.Wizard", "onBackAction")
        Clock.threadController.checkThread()
        if (!isOpen) return false
        val popPage = this.popPage
        if (this.popPage != null) {
            page = popPage
            this.popPage = null
            return true
        }
        val stack = wizardPageStack
        if (stack.size > 0) {
            val prevPage = stack.removeLast()
            // Leaving calveDorPage in either direction discards the opened landscape. For example,
            // on calveDorPage with stack [firstPage], Back finishes for a Picked source and
            // otherwise restarts at firstPage.
            if (page == calveDorPage || prevPage == calveDorPage) {
                if (imageSource is PhotoPickConfig.Source.Picked) {
                    finish()
                } else {
                    stack.clear()
                    page = firstPage
                }
                discardCurrentLandscape()
                return true
            }
            Log2.debug("onBackAction(), prevPage=$prevPage")
            page = prevPage
            return true
        }
        // An empty stack means Back from the first page, which ends the session with isComplete
        // still false.
        finish()
        return true
    }

    /**
     * Fixed chain: firstPage to calveDorPage, then skyEdgePage when a mask exists or panPage when
     * not. horizonPage leads to skyEdgePage, and skyEdgePage to panPage. Any other page returns
     * null, which means Finish.
     */
    private fun getNextWizardPage(): Page? {
        if (!isWizardMode) return null

        val page = page
        var next: Page? = null
        // Comparing with the lazy page properties creates those pages on first use.
        if (page == firstPage) {
            next = calveDorPage
        } else if (page == calveDorPage) {
            next = if (maskPng != null) skyEdgePage else panPage
        } else if (page == horizonPage) {
            next = skyEdgePage
        } else if (page == skyEdgePage) {
            next = panPage
        }

        return next
    }

    /**
     * popPage is set before page, so the updateNextButton run by startPage already shows Done.
     * Only one return target is kept, and the pushed page is not added to wizardPageStack.
     */
    fun pushPage(page: Page) {
        this.popPage = this.page
        this.page = page
    }

    /**
     * The GL side installs the bottom-container UI. The Clock side resets the stack and starts the
     * current page directly, without the paused check.
     */
    private fun start() {
        if (isRunning) throw Error("Already running")
        isRunning = true

        glThreadController.post {
            if (isDisposing) return@post

            val screenController = screen
            val em = win.glView.stage.uiManager.dpiScale
            screenController.layoutChanged.add(screenLayoutListener)
            nextButton.onClick.add(nextButtonListener)

            // in the bottom screen container put text labels and next button
            val layoutContainer = screenController.bottomContainer
            // Saved so finish() can restore the container's original layout.
            this.oldBottomContainerLayout = layoutContainer.layout

            // Bottom container layout
            val layout = VerticalLayout()
            // Spacing and padding scale with DPI, e.g. 8 × 1.5 = 12 at dpiScale 1.5.
            layout.setItemSpacing(8f * em)
            layout.setPadding(8f * em)
            layout.setCrossAlignment(7)
            layoutContainer.layout = layout

            // Message label
            layoutContainer.addChild(messageLabel)
            messageLabel.setMaxWidth(400f * em)
            messageLabel.isVisible = false

            // horizontal container
            hContainer = AlignedBox().apply {
                setVerticalAlign(4)
                addChildAligned(nextButton, 2)
            }
            layoutContainer.addChild(hContainer)

            screenController.invalidateLayout()
        }

        updateNextButton()
        wizardPageStack.clear()

        // A page must have been assigned before start(), and it must not already be running.
        val page = checkNotNull(this.page)
        check(!page.isRunning) {"page is already running page=$page"}

        page.start()
    }

    /**
     * While the window is paused, the page is parked in pendingPage and onResume starts it later.
     */
    private fun startPageWhenResumed(page: Page) {
        if (this.win.isPaused) {
            Log2.debug("EditLandscapeController, started waiting for resume...")
            this.pendingPage = page
            win.onResume.add(EditLandscapeControllerStartPageWhenResumedClosure(this))
        } else {
            startPage(page)
        }
    }

    /**
     * The title event and button update follow page.start(), so they read the new page's state.
     */
    private fun startPage(page: Page) {
        page.start()
        onTitleChange.dispatch()
        updateNextButton()
    }


    /**
     * Teardown order: the page = null assignment cancels a running page, then the callback fires,
     * then the wait-screen task is cancelled and the GL-side UI is restored.
     */
    fun finish(error: RsError? = null) {
        Clock.threadController.checkThread()
        if (!isRunning) throw Error("Already running")
        this.isOpen = false
        isRunning = false
        this.isWizardMode = false
        this.page = null
        maskPng = null

        this.callback?.invoke(this.isComplete, error)
        this.callback = null
        val noOpTask = waitScreenManualTask
        if (noOpTask != null) {
            noOpTask.cancel()
            waitScreenManualTask = null
        }

        // Mirrors start(): listeners, the message label and the button container are removed, the
        // saved layout is restored, the moment returns to live, and the window mode and
        // wait-screen mode are reset.
        glThreadController.post {
            if (this.isDisposing) return@post
            val screenController = screen
            val bottomContainer = screenController.bottomContainer
            screenController.layoutChanged.remove(screenLayoutListener)
            nextButton.onClick.remove(nextButtonListener)

            bottomContainer.removeChild(hContainer)
            bottomContainer.removeChild(messageLabel)
            bottomContainer.layout = oldBottomContainerLayout

            win.model.momentModel.momentController.goLive()
            win.mode = YoWindow.UiMode.REGULAR
            val wsc = win.glView.waitScreenController
            val ws = wsc.getWaitScreen()
            ws.mode = ws.defaultMode

        }
    }

    /**
     * Records the landscape as opened and asks the window to reload it. On the GL thread it then
     * waits for a running open task, reuses a finished task's error, or reports no error when
     * there is no task.
     */
    fun openLandscape(callback: (RsError?) -> Unit) {
        this.openedLandscapeId = this.landscapeId
        Log2.info("AuthorLandscape.Wizard", "openLandscape: $openedLandscapeId")
        this.win.updateLandscape(true)

        glThreadController.post {
            val stageTask = this.win.openLandscapeTask
            if (stageTask != null) {
                Log2.debug("openTask.isRunning=${stageTask.isRunning}, isFinished=${stageTask.isFinished}")
                if (stageTask.isRunning) {
                    // wait for the running open task to finish
                    stageTask.onFinishSignal.addOnce(EditLandscapeControllerOpenLandscapeClosure1x1x1(this, stageTask, callback))
                    return@post
                }
                openLandscapeOnLandscapeReady(this, callback, stageTask.error)
            } else {
                openLandscapeOnLandscapeReady(this, callback, null)
            }
        }
    }

    /**
     * Runs on the GL thread. Results go to the Clock thread through AtomicReference holders, and
     * autoHorizonLevel stays -1 when the view manifest already has a level.
     */
    private fun glAutoHorizonAndPan() {
        val info = this.landscape.requireInfo()
        val manifest = info.manifest
        val viewManifest = info.getDefaultView().manifest
        val orientation = this.landscape.orientation
        val orientationInfo = manifest.getOrientationInfo(orientation)
        val newOrientationInfo = AtomicReference<LandscapeManifest.OrientationInfo?>(null)
        val autoHorizonLevel = AtomicReference<Int?>(-1)
        Log2.debug("viewManifest.horizonLevel=${viewManifest.getHorizonLevel()}")
        // A horizon level of -1 in the view manifest means none is set, so one is detected from
        // the photo mask.
        if (viewManifest.getHorizonLevel() == -1) {
            autoHorizonLevel.set(glDetectHorizonLevel())
            Log2.debug("autoHorizonLevel=${autoHorizonLevel.get()}")
        }

        // if horizon level is beyond undisclosed space, set it
        if (orientationInfo == null) {
            val pixelScale = this.landscape.scene.getScaleFactor()
            val k = screen.width / this.landscape.scene.fullWidth
            // autoHorizonLevel always holds an Int here: it starts at -1 and is only set from
            // glDetectHorizonLevel.
            val levelFactor = if (viewManifest.getHorizonLevel() != -1) viewManifest.getHorizonLevel() else autoHorizonLevel.get()!!
            if (levelFactor != -1) {
                val h = landscape.scene.fullHeight.toFloat()
                // Screen y of the horizon after scaling the scene to screen width. For example, a
                // 1000×500 screen, a 1000×1000 scene, pixelScale 1 and level 100 give k = 1 and y
                // = 500 − 1000 + 100 = −400.
                val disclosedY = screen.height - h * k + levelFactor * pixelScale * k
                // A horizon above the screen, or in its top 20%, gets a full-size undisclosed area
                // pivoted at (0, fullHeight/2).
                if ((disclosedY < 0 || disclosedY / screen.height < 0.2)) {
                    val orientationInfoToSet = LandscapeManifest.OrientationInfo()
                    orientationInfoToSet.undisclosedSize = Point2(landscape.scene.fullWidth.toFloat(), landscape.scene.fullHeight.toFloat())
                    val x = 0F
                    val y = landscape.scene.fullHeight / 2F
                    orientationInfoToSet.pivot = Vector2(x, y)
                    newOrientationInfo.set(orientationInfoToSet)
                }
            }
        }

        Clock.threadController.post(EditLandscapeControllerGlAutoHorizonAndPanClosure2(autoHorizonLevel, viewManifest, newOrientationInfo, manifest, info, orientation))
    }

    /**
     * Returns -1 when the scene is not a LandscapeView or has no mask pixels. Otherwise it returns
     * a mask row index, with one byte per pixel at y*width+x.
     */
    private fun glDetectHorizonLevel():Int {
        val landscapeView = landscape.scene
        if (landscapeView !is LandscapeView) return -1
        val mask = landscapeView.photoLoadTask?.photoMask
        if (mask == null) return -1
        val pixels = mask.pixels
        if (pixels == null) return -1
        val width = mask.width
        val height = mask.height
        Log2.debug("glDetectHorizonLevel(), mask=" + landscapeView.photoLoadTask?.photoMask + ", view=" + landscapeView + ", width=" + width + ", height=" + height)
        val step = 5

        var result = -1
        var minY = 0
        var x = 0
        var iterations = 0
        val xStep = width / 10
        // scan every tenth column upwards from the bottom for a 0xff mask pixel
        while (x < width) {
            // Each sampled column is scanned upward from row height−6 to just below the best row
            // found so far, so result only grows. For example, with height 100 and column hits at
            // rows 60, 70 and 50, the scans start at 94 and the result is 70.
            var y = height - 1 - step
            val lowestY = minY + 1
            if (lowestY <= y) {
                while (true) {
                    iterations++
                    var i = y * width + x
                    if (i < 0) throw IllegalStateException("index < 0 unexpectedly, index=$i")
                    if (pixels[i] == 0xff.toByte()) {
                        Log2.debug("result, y=$y")
                        minY = y
                        result = minY
                        break
                    }
                    if (result != 0 && y == result) {
                        Log2.debug("break because of y match, y=$y")
                        break
                    }
                    if (y == lowestY) break
                    y--
                }
            }
            x += xStep
            Log2.debug("x=$x")
        }

        Log2.debug("iterations count=$iterations")
        // More than height×12 probes records the mask size to crash reporting and throws.
        val maxIterations = height * 12
        if (iterations > maxIterations) {
            CrashReporting.setIntKey("width", width)
            CrashReporting.setIntKey("height", height)
            error("Too many iterations > $maxIterations")
        }
        return result

    }

    /**
     * Only GL pages are notified, on the GL thread and only while their GL side is running; the
     * page is captured when the layout changes.
     */
    internal fun onAfterScreenLayout(dummy: Any?) {
        val page = page
        if (page is GlPage) {
            glThreadController.post {
                if (this.isDisposing) return@post
                if (page.isGlRunning) {
                    page.onAfterScreenLayout()
                }
            }
        }
    }

    /**
     * Each page is built on first access and then reused across sessions of this controller.
     */
    val calveDorPage: NativeCalveDorPage by lazy(EditLandscapeControllerCalveDorPageClosure2)
    val horizonPage: HorizonPage by lazy(EditLandscapeControllerHorizonPageClosure2)
    val skyEdgePage: SkyEdgePage by lazy(EditLandscapeControllerSkyEdgePageClosure2)
    val panPage: PanPage by lazy(EditLandscapeControllerPanPageClosure2)
    val previewPage: PreviewPage by lazy(EditLandscapeControllerPreviewPageClosure2)

    /**
     * Added to the bottom container in start() and kept hidden there.
     */
    val messageLabel: UiButton by lazy(EditLandscapeControllerMessageLabelClosure2)

    /**
     * A page that finishes with an error ends the session with it; a clean finish advances as if
     * the action button were pressed.
     */
    internal fun onPageFinish(error: RsError?) {
        if (error != null) {
            finish(error)
        } else {
            onNextOrFinishAction()
        }
    }

    /**
     * Throws when no page is pending or the window is still paused.
     */
    internal fun onResume() {
        Log2.debug("EditLandscapeController.onResume()")
        win.onResume.remove(EditLandscapeControllerOnResumeClosure(this))

        check(!win.isPaused)
        val pendingPage = checkNotNull(this.pendingPage)
        this.pendingPage = null
        startPage(pendingPage)
    }

    /**
     * Null when the current page is not a GL page or when there is no page.
     */
    val glTitle: String?
        get() {
            val page = this.page
            val isGlPageOrNone = page == null || page is GlPage
            if (isGlPageOrNone) {
                val glPage = page as GlPage?
                return glPage?.title
            }
            return null
        }

    /**
     * Defaults to true when no page is set, as does showUpButton.
     */
    val showTitle: Boolean
        get() {
            val page = this.page
            if (page != null) {
                return page.showTitle
            }
            return true
        }

    val showUpButton: Boolean
        get() {
            val page = this.page
            if (page != null) {
                return page.showUpButton
            }
            return true
        }

    internal companion object {
        /**
         * On error, a wrapped exception goes to crash reporting and the error is posted to the
         * callback. Otherwise the horizon and pan setup runs on the calling thread before null is
         * posted. Both callbacks run on the Clock thread.
         */
        fun openLandscapeOnLandscapeReady(controller:EditLandscapeController, callback: (RsError?) -> Unit, error: RsError?) {
            Log2.debug("openLandscape.onLandscapeReady(), error=$error")
            if (error != null) {
                val e = IllegalStateException("EditLandscapeController is not able to open the landscape ${error.internalDetails}")
                CrashReporting.recordException(e)
                Clock.threadController.post { callback(error) }
                return
            }
            controller.glAutoHorizonAndPan()
            Clock.threadController.post { callback(null) }
        }
    }
}
