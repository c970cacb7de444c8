/*
 * Abstract display container that runs one landscape: it owns a root part tree, the scene view, a
 * precipitation box and a physics world on the stage. Callers must call initialize first. It sets
 * the stage, context and info, sets up the physics world, calls the subclass doInit, initialises
 * the root part and then adds the precipitation box. After that, activate and deactivate attach
 * and detach the root part and subscribe and unsubscribe the info, context and stage-size
 * listeners in mirrored order. Failed tasks in the content watcher are kept as pending events and
 * retried on demand. A season-load counter announces dataChanged once every begun load has ended.
 */
package landscape2

import yo.lib.mp.model.appdata.AppdataServer
import yo.lib.mp.model.landscape.NativeLandscapeIds
import app.scene.WeatherStage
import app.core.Clock
import app.core.FlagSimulator
import app.core.Log2
import app.core.LogFlags
import gl.particles.Projection2
import landscape.LandscapeContext
import landscape.LandscapeDelta
import landscape.precipitation.PrecipitationBox
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.AtlasRegionMap
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import screen.ScreenInfo
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import yo.lib.mp.model.landscape.LandscapeTransform
import yo.lib.mp.model.landscape.ui.LandscapeActions

abstract class Landscape() : DisplayObjectContainer() {

    private var precipitationBox: PrecipitationBox? = null
    lateinit var context: LandscapeContext

    /**
     * Counts outstanding season loads; beginSeasonLoad and endSeasonLoad must be called in pairs.
     */
    private var seasonLoadRequests: Int = 0

    private val colorHolder: WallpaperColorHolder = WallpaperColorHolder()

    private var _scene: LandscapeView3? = null

    private var _playing = false

    var transform: LandscapeTransform? = null

    /**
     * -1 means no size has been set yet. getOrientation then returns 0, and getViewWidth and
     * getViewHeight return -1.
     */
    private var viewWidth_: Int = -1
    private var viewHeight_: Int = -1
    /**
     * -1 means no override, so getEffectiveHeight falls back to the view height.
     */
    private var overrideHeight_ = -1

    private var landscapeAtlasTask: TextureAtlasLoadTask? = null
    @JvmField
    protected var localPath: String? = null
    var tag: String? = null
    private var _info: LandscapeInfo? = null

    private var landscapeActive: Boolean = false
    private var initialized = false

    /**
     * Holds error events from contentWatcher until finishPendingTasks retries them. The list is
     * replaced there rather than cleared.
     */
    private var pendingTasks = ArrayList<TaskEvent>()

    /**
     * Records each failing watcher task's event and marks it done. Nothing is retried here;
     * finishPendingTasks does that later through the event's retry callback.
     */
    private val huiLiuTaskListener = ObjectEventListener<Any?> {
        val e: TaskEvent = it as TaskEvent;
        pendingTasks.add(e)
        e.markDone()
    }

    fun setInfo(value: LandscapeInfo?) {
        _info = value
        this.threadController.checkThread()
    }

    val info: LandscapeInfo?
        get() {
            return _info;
        }

    private val loadSignal = EventDispatcher2();
    @JvmField
    val stateChanged = EventDispatcher()
    @JvmField
    val dataChanged = EventDispatcher2()
    @JvmField
    val resetSignal = EventDispatcher2()
    @JvmField
    val playChanged = EventDispatcher()
    @JvmField
    val viewReset = EventDispatcher()
    @JvmField
    val updatedSignal = EventDispatcher();

    @JvmField
    val rootPart = LandscapeRoot(this)
    val viewsLayer: LandscapePart = LandscapePart("views");
    val contentWatcher = CompositeTask()

    private var creationStack: Exception? = null;

    /**
     * Forwards the scene's changedSignal to viewReset. setScene subscribes and unsubscribes this
     * same instance, so it must stay a single stored lambda.
     */
    private val resetAction: () -> Unit = {
        viewReset.dispatch(null)
    }

    /**
     * Calls the subclass hook onContextChanged before the root part sees the delta. Subscribed
     * only between activate and deactivate.
     */
    private val contextListener = ObjectEventListener<Any?> {
        val delta = (it as DataEvent).data as LandscapeDelta;
        onContextChanged();
        rootPart.update(delta);
    }

    private val infoChangeListener = ObjectEventListener<Any?> {
        val delta = (it as DataEvent).data as LandscapeInfoDelta;
        onInfoChanged(delta);
    }

    /**
     * On every stage size change the whole part tree is prepared again.
     */
    private val stageListener = ObjectEventListener<Any?> {
        this.rootPart.prepareAll();
    }

    init {
        /**
         * 默认是不玩
         */
        _playing = false;

        // The views layer sits under the root part, so a scene added by setScene is part of the
        // root part tree.
        this.rootPart.addChild2(viewsLayer);

        name = "landscape";
        contentWatcher.name = "Landscape content watcher";
        contentWatcher.isWatcher = true;

        // Errors in any watched task end up in pendingTasks through this listener.
        contentWatcher.onErrorSignal.add(huiLiuTaskListener)

        creationStack = Exception()

    }

    fun getRootView(): LandscapeView {
        return getScene().landscapeLayer;
    }

    /**
     * 0不是，1是竖版，2是宽版
     */
    fun getOrientation(): Int {
        // Example: 1080x1920 gives 1 and 1920x1080 gives 2. Equal sides also give 2, because only
        // a strictly smaller width counts as portrait.
        if (viewWidth_ == -1 || viewHeight_ == -1) {
            return 0
        }
        return if (viewWidth_ < viewHeight_) {
            1
        } else {
            2
        }
    }


    /** The scene ([getScene], [setScene]) in the property form its subclasses use. */
    var scene: LandscapeView3
        @JvmName("sceneProperty") get() = getScene()
        @JvmName("assignScene") set(value) = setScene(value)

    fun getScene(): LandscapeView3 {
        // Throws until setScene has been called once.
        return _scene ?: throw IllegalStateException("Required value was null.");
    }

    /**
     * Setting the same instance again does nothing. Otherwise the old scene is removed and
     * unsubscribed, so it can no longer trigger viewReset. Then the new scene is subscribed and
     * resetSignal fires.
     */
    fun setScene(value: LandscapeView3) {
        if (this._scene === value) {
            return;
        }
        if (_scene != null) {
            viewsLayer.removeChild2(_scene!!);
            _scene!!.changedSignal.unsubscribe(resetAction);
        }
        // Skips re-adding when the scene is already a child of the views layer.
        if (viewsLayer !== value.parent) {
            viewsLayer.addChild2(value);
        }
        this._scene = value;
        value.changedSignal.subscribe(resetAction);

        resetSignal.dispatch()
    }

    fun getPrecipitationBox(): PrecipitationBox? {
        return precipitationBox;
    }

    fun getYoStage(): WeatherStage {
        // The context's stage: the placeholder is disposed with its view, off the stage.
        return this.context.renderer.stage as WeatherStage;
    }

    fun setViewSize(viewWidth: Int, viewHeight: Int) {
        // An unchanged size returns without touching the snow view. A zero side is logged and
        // ignored, keeping the previous size: setViewSize(0, 800) leaves the old values in place.
        if (viewWidth == viewWidth_ && viewHeight == viewHeight_) {
            return;
        }
        if (viewWidth == 0 || viewHeight == 0) {
            Log2.log("Landscape.setViewWidth(), unexpected input, viewportWidth=" + viewWidth + ", viewportHeight=" + viewHeight)
            return
        }

        viewWidth_ = viewWidth
        viewHeight_ = viewHeight
        // Does nothing before initialize, because the precipitation box is created only there.
        precipitationBox?.getSnowView()?.setSize(viewWidth.toFloat(), viewHeight.toFloat())
    }

    fun getScreenInfo(): ScreenInfo {
        return ScreenInfo.getInstance();
    }

    /**
     * override before children disposed
     */
    override fun doBeforeChildrenDispose() {
        // A second disposal throws here, so the landscape can be disposed only once.
        if (rootPart.disposed) throw IllegalStateException("rootPart is already disposed");
        rootPart.dispose3();
    }


    /**
     * override after children disposed
     */
    override fun doDispose() {
        contentWatcher.onErrorSignal.remove(huiLiuTaskListener)

        val info = _info;
        // Info whose thread controller is the main thread's is left undisposed.
        if (info != null && info.threadController != Clock.getMainThreadController()) {
            info.dispose();
        }
        super.doDispose();

        // Runs after super.doDispose and needs the context's renderer stage. Zeroing the handle
        // lets a later setupPhysicsWorld create a fresh world instead of clearing a destroyed one.
        val physicsApi = FlagSimulator.getInstance().getPhysics();
        physicsApi.destroyWorld(this.getYoStage().physicsWorld);
        this.getYoStage().physicsWorld = 0L;
    }

    /**
     * play changed
     */
    protected open fun doPlayChange(value: Boolean) {

    }

    fun isInitialized(): Boolean {
        return initialized;
    }

    protected abstract fun doInit()

    fun getRenderer(): MpPixiRenderer {
        val stage = this.stage ?: throw IllegalStateException("Required value was null.");
        return stage.renderer;
    }

    /**
     * Needs initialize to have run first. Without it, the lateinit context, requireInfo or the
     * stage check throws. The order is: subclass preparation, root part attach, onEnter, and only
     * then the listener subscriptions.
     */
    fun activate() {
        landscapeActive = true;
        onPrepare();

        rootPart.attach();
        onEnter();

        requireInfo().onChange.add(infoChangeListener);
        context.changeEvent.add(contextListener);
        val stage = this.stage ?: throw IllegalStateException("Required value was null.");
        stage.sizeChanged.add(stageListener)
    }

    /**
     * Mirrors activate in reverse: listeners go first, so no change event reaches a detached root
     * part, and onExit runs last.
     */
    fun deactivate() {
        landscapeActive = false;

        this.requireStage().sizeChanged.remove(stageListener)
        context.changeEvent.remove(contextListener)
        requireInfo().onChange.remove(infoChangeListener)

        rootPart.detach();

        onExit();
    }

    protected open fun onPrepare() {

    }

    protected open fun onExit() {

    }

    protected open fun onInfoChanged(delta: LandscapeInfoDelta) {

    }

    protected open fun onContextChanged() {

    }

    protected open fun onEnter() {

    }

    fun isActive(): Boolean {
        return landscapeActive;
    }

    fun getSceneHeight(): Int {
        return getScene().getFullHeight();
    }

    fun getSceneWidth(): Int {
        return getScene().getFullWidth();
    }

    fun getViewWidth(): Int {
        return viewWidth_;
    }

    fun getViewHeight(): Int {
        return viewHeight_;
    }

    /** [getViewWidth], [getViewHeight], [getEffectiveHeight] and [getOrientation] in the property form their callers read. */
    @get:JvmName("viewWidthValue")
    val viewWidth: Int
        get() = getViewWidth()

    @get:JvmName("viewHeightValue")
    val viewHeight: Int
        get() = getViewHeight()

    @get:JvmName("effectiveHeightValue")
    val effectiveHeight: Int
        get() = getEffectiveHeight()

    @get:JvmName("orientationValue")
    val orientation: Int
        get() = getOrientation()

    fun getOverrideHeight(): Int {
        return overrideHeight_;
    }

    fun getLandscapeAtlas(): AtlasRegionMap? {
        return landscapeAtlasTask?.atlas
    }

    protected fun setLandscapeAtlasTask(value: TextureAtlasLoadTask?) {
        landscapeAtlasTask = value;
    }

    fun setOverrideHeight(value: Int) {
        overrideHeight_ = value;
    }

    open fun getBottomY(): Int {
        var rootView: LandscapePart = getRootView()
        var container = rootView.getContainer()
        // Bottom edge of the scaled scene in container space. Example: y 100, scene height 1000
        // and scale 0.5 give 600. The result is truncated toward zero.
        return (container.y + (getSceneHeight() * container.scale)).toInt()
    }

    fun resetRootPart() {
        rootPart.refresh();
    }

    fun refreshRootPart() {
        rootPart.show();
    }

    /**
     * 加载新开始
     */
    fun beginSeasonLoad() {
        seasonLoadRequests++
    }

    fun getEffectiveHeight(): Int {
        // Example: an override of -1 with view height 800 gives 800; an override of 600 gives 600
        // whatever the view height.
        return if (overrideHeight_ == -1) viewHeight_ else overrideHeight_
    }


    fun endSeasonLoad() {
        // Two begins followed by two ends dispatch dataChanged once, on the second end. An end
        // without a matching begin throws, with the log flags in the message.
        seasonLoadRequests--
        if (seasonLoadRequests < 0) {
            throw RuntimeException(
                """
    seasonLoadRequestCounter < 0, log...
    ${LogFlags.log}
    """.trimIndent()
            )
        }
        if (seasonLoadRequests == 0) {
            dataChanged.dispatch();
        }
    }

    fun isSeasonLoading(): Boolean {
        return seasonLoadRequests != 0;
    }

    fun addTask(task: Task2) {
        // Tasks may only be added on this container's thread.
        this.threadController.checkThread()
        contentWatcher.add(task);
    }


    /**
     * 创建一个预加载任务
     */
    fun createPreloadTask(): Task2 {
        // Subclass tasks are added first through addPreloadTasks. The root part's preload task is
        // added last, and only when the root part has one.
        val task = CompositeTask();
        task.name = "Landscape preload, landscape=" + this
        addPreloadTasks(task);

        val value = this.rootPart.buildPreloadTask();
        if (value != null) {
            task.add(value);
        }
        return task;
    }

    protected open fun addPreloadTasks(parent: CompositeTask) {

    }

    fun hasPendingTasks(): Boolean {
        return pendingTasks.size != 0;
    }

    fun finishPendingTasks(isJson: Boolean, isForce: Boolean) {
        if (pendingTasks.size == 0) {
            return;
        }
        // The list is swapped before retrying. A retry that fails again adds its event to the
        // fresh list, not to the one being iterated. Both flags pass unchanged to each onRetry.
        var tasks = pendingTasks;
        pendingTasks = ArrayList()
        for (e in tasks) {
            e?.retryCallback?.onRetry(isJson, isForce);
        }
    }

    /**
     * Creates the world when the stage has none (handle 0), or else clears the existing one. Then
     * it adds a body with a plane shape to it. Called from initialize before doInit.
     */
    fun setupPhysicsWorld() {
        val physicsApi = FlagSimulator.getInstance().getPhysics();
        if (this.getYoStage().physicsWorld == 0L) {
            this.getYoStage().physicsWorld = physicsApi.createWorld(9.8F, 0.02F);
        } else {
            physicsApi.clearWorld(this.getYoStage().physicsWorld);
        }
        physicsApi.addPlaneShape(
            physicsApi.createBody(this.getYoStage().physicsWorld, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F), 0.0F
        );
    }

    fun getAssetsPath(): String? {
        if (localPath == null) {
            return null;
        }
        return "assets://" + localPath;
    }

    /** The landscape's folder below the appdata server's root, and below "appdata" on the device. */
    fun getDirectoryPath(): String = "landscape/" + NativeLandscapeIds.findShortId(requireInfo().id)

    /** Where the landscape's extra files lie: its assets folder, else its folder on the appdata server. */
    fun getDirectoryUrl(): String = getAssetsPath() ?: AppdataServer.SERVER_URL + "/" + getDirectoryPath()

    fun handleCommand(command: String?) {
        // The subclass gets the first chance through consumeCommand. A null command it does not
        // consume stops here.
        if (consumeCommand(command))
            return;

        this.rootPart.containsPart(command ?: return)

    }

    fun initialize(context: LandscapeContext, info: LandscapeInfo) {
        // initialized is set before any other step, so the isPlay setter treats the landscape as
        // initialized even while doInit is running. Info and localPath are in place before
        // setupPhysicsWorld and doInit run.
        this.threadController.checkThread()

        initialized = true;

        this.stage = context.pixiSurface
        this.context = context;

        setInfo(info);
        localPath = info.localPath;
        setupPhysicsWorld();
        doInit();

        this.rootPart.init2()

        this.loadSignal.dispatch()

        // The precipitation box exists only from here on; getPrecipitationBox returns null before
        // initialize.
        precipitationBox = PrecipitationBox(context);
        rootPart.addChild2(precipitationBox!!);
    }

    var isPlay: Boolean
        get() {
            return _playing;
        }
        set(value) {
            // A value set before initialize, or after disposal, is stored but not applied. No
            // visibility change or playChanged dispatch happens then, and none follows later.
            if (this._playing == value) return;
            _playing = value;
            if (initialized && !isDisposed) {
                rootPart.setVisible2(value)
                doPlayChange(value)
                playChanged.dispatch(null)

            }
        }

    companion object {

        private var debugEnabled = false


        fun isDebugEnabled(): Boolean {
            return debugEnabled;
        }

    }


    /**
     * Delegates to the scene, so both accessors throw until a scene is set.
     */
    var projector: Projection2
        get() {
            return this.getScene().projector
        }
        set(value) {
            this.getScene().projector = value;
        }

    /**
     * By default no shot is taken and the callback runs at once, on the caller's thread.
     */
    open fun takeShot(shotId: String, callback: Runnable) {
        callback.run()
    }


    open fun consumeCommand(command: String?): Boolean {
        return false
    }

    /** Plays one of the landscape's surprises (an item of its surprise menu) by its id, as a command. */
    fun openSurprise(id: String?) = handleCommand(id)

    open fun trackEvent(trackId: String) {
    }


    /**
     * Inserts mc before the first visible child whose distance is smaller than distanceMeters,
     * keeping farther children earlier. A child with a pseudoZ uses pseudoZ divided by the
     * projector's scaleFactor, or by 1 without a projector. Example: visible distances 100, 50 and
     * 10 with a new distance of 30 put mc at index 2. Without a smaller one, mc is appended at the
     * end.
     */
    fun addSortedChild(parent: DisplayObjectContainer, mc: DisplayObject, distanceMeters: Float) {
        var n = parent.getChildren().size;
        for (i in 0..<n) {
            val part = parent.getChildAt(i);
            if (!part.isVisible) continue;
            var distance = part.getDistanceMeters();
            if (!part.pseudoZ.isNaN()) {
                var camera = if (this.getScene().hasProjector()) this.getScene().projector.scaleFactor else 1.0f;
                distance = part.pseudoZ / camera;
            }
            if (distance < distanceMeters) {
                parent.addChildAt(mc, i);
                return
            }
        }
        parent.addChildAt(mc, n);
    }

    open val actionIds: List<String>
        get() {
            val n = requireInfo()
            // Throws when the manifest declares no actions.
            val actions: LandscapeActions = n.manifest.actions ?: throw IllegalStateException("Required value was null.")
            return actions.ids
        }

    val contentWatcher2: CompositeTask
        get() {
            return this.contentWatcher;
        }

    val wallpaperColorHolder: WallpaperColorHolder
        get() {
            return colorHolder;
        }


    fun requireInfo(): LandscapeInfo {
        return info ?: throw IllegalStateException("Required value was null.");
    }

    /** The landscape's own resource directory, where its parts load their pictures from. */
    fun getResourcePath(): String = requireAssetsPath()

    /**
     * Throws when the info gave no local path.
     */
    fun requireAssetsPath(): String {
        return this.getAssetsPath() ?: throw IllegalStateException("Required value was null.");
    }

}
