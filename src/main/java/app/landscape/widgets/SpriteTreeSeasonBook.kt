/*
 * Loads the sprite tree for one season of a landscape part and swaps it into the part's display
 * object when the season changes. A load starts from the renderer's init event, from attach, or
 * from a season change. createSeasonLoadTask picks a disk task or an appdata-server task for it,
 * and loadTaskListener puts the finished tree in place and disposes the previous one. While no
 * tree is shown, a SkyTint stub covers the view; it is removed once the new tree has faded in.
 * seasonLoadTask and loadingSeasonId describe the one load in flight and are cleared together when
 * it finishes.
 */
package app.landscape.widgets

import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import app.telemetry.CrashReporting
import app.time.Timer
import landscape2.Landscape
import landscape2.SpriteTreeDownloadTask
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.file.PathUtils
import rs.lib.mp.file.StoragePaths
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.mp.task.DelayedTask
import rs.lib.mp.task.Task2 as Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataServer
import yo.lib.mp.model.location.climate.SeasonMap

abstract class SpriteTreeSeasonBook(name: String) : SeasonAwarePart(name) {

    /**
     * Opacity of the season container during the fade-in, rising from 0 to 1; updateLandscapeAlpha
     * writes it to the container.
     */
    private var seasonAlpha = 0f
    /**
     * Set when the renderer init event arrives while the part is detached, so the next
     * onAttachSetup starts a load instead of attaching an older tree.
     */
    private var reattachPending = false

    private var seasonLoadTask: SpriteTreeLoadTask? = null
    /**
     * Set by loadStartListener and reset when the load finishes; if a load finishes with no
     * recorded start, a severe message is logged.
     */
    private var startRecorded = false

    /** Season id for which [seasonLoadTask] was created. */
    private var loadingSeasonId: String? = null

    /**
     * Copied to isReady of each new load task. When it is set, a finished load also refreshes the
     * landscape's wallpaper colors from the atlas.
     */
    private var preloadEnabled = false
    private var spriteTree: SpriteTree? = null

    /**
     * Placeholder sky that covers the view from topY down until a season tree is shown.
     */
    private var landscapeStub: SkyTint? = null

    /** Fades the season sprite tree in. */
    private var fadeInTimer: Timer? = null
    private var subfolder: String? = null
    @JvmField
    protected var landscapeAttached = false
    @JvmField
    protected var showLandscapeStub = true

    /**
     * 1- from local files,
     * 2- from the appdata server.
     */
    private var fileResidence = 1

    /**
     * Passed to SpriteTreeDownloadTask for remote loads; set by setNativeLandscape.
     */
    private var fileResidenceIndex = 0
    private var landscapePath: String? = null

    override fun onDispose() {
        renderer.initEvent.unlisten(renderListener)
        // A running task is cancelled. An idle task only has its listeners unhooked, so it no
        // longer calls back into this part.
        seasonLoadTask?.let {
            Log2.logInfo("seasonLoadTask.isRunning()=${it.isRunning}")
            if (it.isRunning) {
                it.cancel()
            } else {
                it.onStartSignal.unlisten(loadStartListener)
                it.onFinishCallback = null
            }
            seasonLoadTask = null
        }
        spriteTree?.dispose()
        spriteTree = null
        fadeInTimer?.stop()
        fadeInTimer?.tickEvent?.removeListener(fadeInListener)
        fadeInTimer = null
        super.onDispose()
    }

    override fun onPrepare() {
        scheduleFileUsageMark()
    }

    override fun onInit() {
        renderer.initEvent.listen(renderListener)
    }

    override fun onSeasonChanged() {
        restartSeasonLoad()
    }


    override fun hasContainer(): Boolean {
        return containerValue != null
    }

    override fun findDob(name: String): DisplayObject? {
        // Also throws through checkNotNull when the part is attached but no tree has loaded yet.
        if (!attached) throw IllegalStateException("SeasonBook is not attached")
        if (name == null) return null
        return checkNotNull(spriteTree).findDisplayObject(name)
    }

    override fun onAttachSetup() {
        // The renderer was initialized while the part was detached, so any tree held now may be
        // stale; a fresh load starts instead.
        if (this.reattachPending) {
            this.reattachPending = false
            startSeasonLoad()
            return
        }
        val seasonTree = spriteTree
        if (seasonTree == null) {
            // With no tree loaded yet, only the stub is shown until the first load finishes.
            if (this.showLandscapeStub) {
                createLandscapeStub()
            }
            return
        } else if (seasonTree.getRoot() == null) {
            throw IllegalStateException(
                "SeasonBook.doAttach(), spriteTree.getRoot() is null, skipped, seasonId="
                    + defaultSeason + ", path=" + this.path
            )
        }
        attachSpriteTree()
        // restartSeasonLoad starts a load only when the current season differs from defaultSeason,
        // the season of the tree just attached.
        restartSeasonLoad()
    }


    override fun onDetach() {
        if (this.landscapeStub != null) {
            removeLandscapeStub()
        }
        clearSeasonTree()
    }

    private fun startSeasonLoad() {
        val renderer = renderer
        // Any tree on screen is taken down first, so only the stub is visible until the new load
        // finishes.
        if (containerValue != null) {
            clearSeasonTree()
        }
        if (this.landscapeStub == null && this.showLandscapeStub) {
            createLandscapeStub()
        }

        // Only one load may be in flight, so the previous task is cancelled before seasonLoadTask
        // is replaced.
        seasonLoadTask?.cancel()

        val seasonId = seasonId
        this.loadingSeasonId = seasonId
        val loadTask = createSeasonLoadTask(renderer, seasonId)
        loadTask.start()
        seasonLoadTask = loadTask
    }

    private fun buildSeasonPath(seasonId: String): String {
        val root = assetUrl ?: landscape.getAssetsPath()
        // For example, root "a", subfolder "b" and season "winter" give "a/b/winter"; with no
        // subfolder the result is "a/winter".
        val pathSuffix = subfolder?.let { "$root/$it" } ?: root
        return "$pathSuffix/$seasonId"
    }

    private fun restartSeasonLoad() {
        val seasonId = seasonId
        // A load already running for this season is kept. A load for another season is cancelled
        // so the new one can start.
        loadingSeasonId?.let {
            if (it == seasonId) return
            checkNotNull(seasonLoadTask).cancel()
            seasonLoadTask = null
        }
        // The tree already held is for this season, so nothing needs to load.
        if (defaultSeason == seasonId) return

        // Launch season load
        val renderer = renderer
        check(seasonLoadTask == null) {
            "seasonLoadTask is not null, seasonId=$seasonId"
        }

        this.loadingSeasonId = seasonId
        val loadTask = createSeasonLoadTask(renderer, seasonId)
        loadTask.start()
        seasonLoadTask = loadTask
    }

    private fun createLandscapeStub() {
        if (this.landscapeStub != null) throw RuntimeException("landscapeStub is not null")
        val stubSky = SkyTint(requiredContext)
        val y = requiredContext.topY()
        val dob = dob as DisplayObjectContainer

        dob.addChild(stubSky)
        // The stub starts one scale unit above topY and reaches the bottom of the view. For
        // example, viewHeight 1000 and topY 300 give height 700.
        stubSky.y = y - 1 * requiredLandscapeView.scaleFactor
        stubSky.width = requiredContext.viewWidth()
        stubSky.height = requiredContext.viewHeight() - y
        this.landscapeStub = stubSky
    }

    private fun attachSpriteTree() {
        this.landscapeAttached = true
        val spriteTree = checkNotNull(spriteTree)
        val root = checkNotNull(spriteTree.getRoot())
        (dob as DisplayObjectContainer).addChild(root)
        // The tree root becomes containerValue, which is what updateLandscapeAlpha fades.
        containerValue = root
        // A fade runs only while the stub is covering the view; without a stub the tree appears at
        // its current alpha.
        if (this.landscapeStub != null) {
            updateSeasonFade()
        }
        onSpriteTreeAttached()
    }

    private fun createRemoteSpriteTreeTask(renderer: MpPixiRenderer, seasonId: String): SpriteTreeLoadTask {
        val landscapeUrl = AppdataServer.LANDSCAPE_ROOT_URL + "/" + this.landscapePath
        val seasonPath = "$landscapePath/$seasonId"
        val repositoryPath = AppdataServer.buildRelativePathForLandscapeResource(seasonPath)
        val folder = "appdata/landscape/$landscapePath"
        val task = SpriteTreeDownloadTask(landscape, seasonId, fileResidenceIndex, landscapeUrl, folder)
        task.stage = 12
        // The season file is marked as used only after a successful load event, not when the
        // download starts.
        task.loadEvent.addOnceListener(object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                markSeasonFileUsage(repositoryPath)
            }
        })
        // The task is registered with the landscape only once it actually starts.
        task.onStartSignal.listenOnce { _ ->
            landscape.addTask(task)
        }
        return task
    }

    private fun createBundledSpriteTreeTask(renderer: MpPixiRenderer, seasonId: String): SpriteTreeLoadTask {
        var seasonPath = buildSeasonPath(seasonId)
        val dir = PathUtils.getParentDirPath(seasonPath)
        // If no "<parent dir>/<seasonId>.png" exists next to the season path, the summer assets
        // are loaded instead.
        if (!StoragePaths.instance.exists("${dir}/${seasonId}.png")) {
            seasonPath = buildSeasonPath("summer")
        }
        return SpriteTreeDiskLoadTask(renderer, seasonPath, 4)
    }

    private fun createSeasonLoadTask(renderer: MpPixiRenderer, seasonId: String): SpriteTreeLoadTask {
        val task = when (fileResidence) {
            1 -> createBundledSpriteTreeTask(renderer, seasonId)
            2 -> createRemoteSpriteTreeTask(renderer, seasonId)
            else -> throw IllegalStateException("Unexpected fileResidence=${fileResidence}")
        }
        // Every task, disk or remote, reports its start to loadStartListener and its end to
        // loadTaskListener.
        task.isReady = preloadEnabled
        task.onStartSignal.listen(loadStartListener)
        task.onFinishCallback = loadTaskListener
        return task
    }

    private fun removeLandscapeStub() {
        val dob = dob as DisplayObjectContainer
        val stub = checkNotNull(landscapeStub)
        dob.removeChild(stub)
        stub.dispose()
        landscapeStub = null
    }

    private fun clearSeasonTree() {
        this.landscapeAttached = false
        onLandscapeDetach()
        // A fade in progress is stopped so its listener no longer writes alpha to a container that
        // is being removed.
        this.fadeInTimer?.let {
            it.stop()
            it.tickEvent.removeListener(fadeInListener)
        }
        this.fadeInTimer = null
        containerValue?.let {
            val dob = dob as DisplayObjectContainer
            // The container is removed only if it is still a child of this part's display object.
            if (it.parent === dob) {
                dob.removeChild(it)
            }
        }
        // A new empty container keeps containerValue non-null, so hasContainer stays true after a
        // clear.
        containerValue = DisplayObjectContainer()
    }

    private fun markSeasonFileUsage(path: String) {
        // For a path such as "x/winter", the text after the first slash, "winter", must be a
        // season id; "a/b/winter" leaves "b/winter" and throws after storing both values in the
        // crash keys.
        val slash = path.indexOf("/")
        if (slash == -1) throw IllegalStateException("slash missing in path")
        val season = path.substring(slash + 1)
        if (!SeasonMap.SEASONS.contains(season)) {
            CrashReporting.setStringKey("season", season)
            CrashReporting.setStringKey("filePath", path)
            throw IllegalStateException("File name is not a season")
        }
        // 12 hours or 7 days, in milliseconds
        val ttl = if (DebugFlags.releaseBuild) 43200000L else 604800000L
        // Release builds use the 12-hour TTL, other builds the 7-day one.
        YoModel.appdataRepo.markFileUsage(path, ttl)
    }

    private fun scheduleFileUsageMark() {
        val seasonId = defaultSeason ?: return
        val seasonPath = "$landscapePath/$seasonId"
        // relative repository path
        val repositoryPath = AppdataServer.buildRelativePathForLandscapeResource(seasonPath)
        // Posted to the main thread, and skipped if the part has been disposed by the time it
        // runs; with no defaultSeason nothing is scheduled.
        Clock.mainThreadInstance().post { if (!this.disposed) markSeasonFileUsage(repositoryPath) }
    }

    protected fun onLandscapeDetach() {
    }

    protected fun onSpriteTreeAttached() {
    }

    /**
     * Applies [seasonAlpha] to the season container.
     */
    private fun updateLandscapeAlpha() {
        // containerValue must be non-null, so this can only run after attach or clearSeasonTree
        // has set it.
        checkNotNull(containerValue).alpha = this.seasonAlpha
    }

    protected fun getSpriteTree(): SpriteTree? {
        return this.spriteTree
    }

    protected fun setSpriteTree(spriteTree: SpriteTree?) {
        this.spriteTree = spriteTree
    }

    fun isPreloadEnabled(): Boolean {
        return this.preloadEnabled
    }

    fun setPreloadEnabled(enabled: Boolean) {
        this.preloadEnabled = enabled
    }

    fun setSubfolder(subfolder: String?) {
        this.subfolder = subfolder
    }

    fun setNativeLandscape(landscape: Landscape, newValue: Int) {
        // Switches later loads to the remote task; newValue becomes fileResidenceIndex.
        this.fileResidence = 2
        this.landscapePath = AppdataServer.resolveNativeLandscapePath(landscape.requireInfo().id)
        this.fileResidenceIndex = newValue
    }

    override fun createPreloadTask(): Task {
        val renderer = renderer
        val seasonId = seasonId
        // A preload may only be created while no other season load is pending.
        check(seasonLoadTask == null) {
            "seasonLoadTask is not null, seasonId=$seasonId"
        }
        this.loadingSeasonId = seasonId
        val spriteTreeLoadTask = createSeasonLoadTask(renderer, seasonId)
        seasonLoadTask = spriteTreeLoadTask
        // Unlike startSeasonLoad, the load task is not started here; it is handed to a DelayedTask
        // with 2000L, which is returned to the caller.
        val timeoutTask: Task = DelayedTask(2000L, spriteTreeLoadTask)
        timeoutTask.name = "SpriteTreeSeasonBook.doCreatePreloadTask, timeoutTask"
        return timeoutTask
    }

    fun updateSeasonFade() {
        val stage = checkNotNull(landscape.stage)
        // A continuously rendering stage skips the fade: the stub goes away and the tree is shown
        // fully opaque at once.
        if (stage.renderer.isContinuous()) {
            if (landscapeStub != null) {
                removeLandscapeStub()
            }
            this.seasonAlpha = 1f
            updateLandscapeAlpha()
            return
        }
        this.seasonAlpha = 0f
        updateLandscapeAlpha()
        if (this.fadeInTimer != null) {
            // An overlapping timer is only reported, not stopped, before being replaced.
            CrashReporting.recordException(IllegalStateException("seasonFadeInTimer != null"))
        }
        val timer = Timer(16L)
        timer.tickEvent.addListener(this.fadeInListener)
        timer.start()
        this.fadeInTimer = timer
    }

    private val renderListener: () -> Unit = {
        if (attached) {
            startSeasonLoad()
        } else {
            reattachPending = true
        }
    }


    private val fadeInListener = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            val timer = checkNotNull(fadeInTimer)
            // Each tick adds elapsedMs/600 to the alpha; for example, elapsedMs 60 adds 0.1. Once
            // the alpha passes 1 it is clamped, the timer is dropped and the stub is removed.
            seasonAlpha += (timer.elapsedMs() / 600f)
            if (seasonAlpha > 1f) {
                seasonAlpha = 1f
                timer.stop()
                timer.tickEvent.removeListener(this)
                fadeInTimer = null
                if (landscapeStub != null) {
                    removeLandscapeStub()
                }
            }
            updateLandscapeAlpha()
        }
    }

    /**
     * Applies the loaded sprite tree when the season load task finishes.
     */
    private val loadTaskListener: Task.OnFinishCallback = object : Task.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            if (!startRecorded) {
                Log2.logSevere("Season load start is not recorded, path=${path}")
            }
            startRecorded = false
            finishLoad()
            // endSeasonLoad pairs with the beginSeasonLoad call in loadStartListener.
            landscape.endSeasonLoad()
        }

        private fun finishLoad() {
            val task = checkNotNull(seasonLoadTask)
            if (task.isRunning) throw IllegalStateException("seasonLoadTask is running")
            if (!task.isStarted) throw IllegalStateException("seasonLoadTask was not started")
            val loadedSeasonId = loadingSeasonId
            if (loadedSeasonId == null) throw IllegalStateException("SeasonBook, loadingSeasonId is null, skipped, this=$this")
            // Task state is cleared before the success check, so after a failed or cancelled load
            // a new load can start.
            task.onStartSignal.unlisten(loadStartListener)
            task.onFinishCallback = null
            seasonLoadTask = null
            loadingSeasonId = null
            if (!task.isSuccess) {
                return
            }
            val b1 = checkNotNull(task.spriteTree)
            // A tree that arrives after disposal is freed right away and not installed.
            if (disposed) {
                b1.dispose()
                return
            }
            // defaultSeason now names the season of the tree about to be installed, so
            // restartSeasonLoad will not load it again.
            defaultSeason = loadedSeasonId

            if (attached) {
                clearSeasonTree()
            }
            spriteTree?.dispose()
            spriteTree = b1

            if (isPreloadEnabled()) {
                // The new atlas frames feed the landscape's wallpaper colors, but only when
                // preloading is enabled.
                val loadedAtlasId = b1.getAtlas().frames
                val wallpaperColorHolder = landscape.wallpaperColorHolder
                wallpaperColorHolder.updateFromTexture(loadedAtlasId)
            }

            val info = landscape.requireInfo()
            if (spriteTree != null) {
                // A detached part keeps the new tree and attaches it in onAttachSetup.
                if (attached) {
                    attachSpriteTree()
                }
                return
            }

            val effectiveId = info.id
            throw IllegalStateException("spriteTree is null, loadedSeasonId=${loadedSeasonId}, " +
                    "landscape=${effectiveId}, task.error=${task.error}, task.isSuccess=${task.isSuccess}," +
                    " task.isCancelled=${task.isCancelled}")
        }
    }

    private val loadStartListener: (Any?) -> Unit = loadStart@{ _ ->
        startRecorded = true
        // The start is recorded even for a disposed part, so the finish callback does not also log
        // a missing start.
        if (disposed) {
            CrashReporting.recordException(IllegalStateException("SpriteTreeSeasonBook LoadTask.onStartSignal(), but part disposed"))
            return@loadStart
        }
        landscape.beginSeasonLoad()
    }

    companion object
}
