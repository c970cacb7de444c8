/*
 * Manages a tree of scene parts, each bound to a display object that it either finds by path in
 * its parent's container or creates as a fallback. A part goes through init2 (landscape, context,
 * onInit, then its children, then its preload task), start, attach (binding the display object and
 * attaching children that are ready) and finally detach and dispose3. The initialized, started and
 * attached flags gate each step, and addChildAt2 brings a new child up to the parent's current
 * stage. update and refresh recurse into children, and a part's depth comes from pseudoZ or from a
 * scale inherited from its nearest scaled ancestor, which is cached until setScale4 clears it.
 */
package landscape2

import app.scene.WeatherStage
import app.telemetry.CrashReporting
import app.sound.MathUtils
import gl.particles.Vector2
import landscape.LandscapeContext
import landscape.LandscapeDelta
import app.core.Log2
import math.MathUtil
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.gl.actor.ChildZOrderUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.DelayedTask
import rs.lib.mp.task.Task2

open class LandscapePart {

    /**
     * Taken from the constructor, or copied from the parent in init2 when not given.
     */
    lateinit var landscape: Landscape

    /**
     * Set only by addChildAt2, and cleared by removeChild2 and dispose3.
     */
    var parent: LandscapePart? = null
        private set

    lateinit var context: LandscapeContext

    /**
     * Bound by createDob on attach and cleared by detachDob; it is null while the part is
     * detached.
     */
    var dob: DisplayObject? = null

    /**
     * Explicit container from setContainer; when useDobContainer is false, getContainer requires
     * it to be set.
     */
    protected var containerValue: DisplayObjectContainer? = null

    /** The container the part's display objects go into ([getContainer] in property form). */
    val container: DisplayObjectContainer
        @JvmName("containerProperty") get() = getContainer()

    /**
     * Container made by createContainer when no object named by the path exists; it is kept across
     * detach so a later attach reuses it, and only this object is removed from its parent on
     * detach.
     */
    protected var fallbackDob: DisplayObject? = null

    var name: String? = null

    private var preloadTask: Task2? = null

    /**
     * When true, init2 stops after storing the task, buildPreloadTask prunes this whole subtree,
     * and reorderChildren attaches the part whatever its load state.
     */
    private var skipPreload = false

    /**
     * Gates attaching in addChildAt2, setEnabled and reorderChildren; init2 sets it at once when
     * no preload task was created.
     */
    internal var noPreloadTask = false

    /** Whether the part may attach: no preload task, or its preload succeeded (LandscapePartLoadListener). */
    var isPreloaded: Boolean
        get() = noPreloadTask
        set(value) { noPreloadTask = value }
    var disposed: Boolean = false
        private set

    var initialized = false
        private set

    var started = false
        protected set

    var attached: Boolean = false
        protected set

    /**
     * Set by show(); from then on attachShallow shows each child when this part attaches.
     */
    private var shown = false
    /**
     * When the found object is not a container, createDob puts a new container with the same name
     * and position at its index and moves the object inside it at 0,0, renamed "content".
     */
    var wrapInContainer = false
    /**
     * When true, attach moves objects named by the children's paths from the surrounding container
     * into this part's container.
     */
    private var adoptChildren = false
    /**
     * True when no object was found for the path, or the found one is an empty container that is
     * not a TextureBitmap.
     */
    private var placeholder = false

    /**
     * Slash-separated: the last segment names the object, and the segments before it name a
     * sub-container inside the parent's container.
     */
    protected var path: String? = null
        private set
    /**
     * null inserts by pseudoZ (or appends), "#first" inserts at index 0, and any other value names
     * the sibling whose index the new object takes.
     */
    private var anchor: String? = null
    /**
     * When true and no object exists for the path, createDob returns without binding a dob or
     * creating a fallback.
     */
    private var ignoreMissing = false

    /**
     * Position of the dob when it was bound; updatePosition adds the pan offset to it, and
     * detachDob puts it back so a shared object loses the pan shift.
     */
    private var offset: Vector2? = null
    /**
     * Height of the dob when bound, used as the denominator of the scaleY stretch in
     * updatePosition.
     */
    private var baseScale = 0f
    /**
     * Memo for hasScaledDescendant; after the first call that result is reused.
     */
    private var childStateCached = false
    private var parentZCached = false
    private var cachedChildState = false
    /**
     * Dispatched with null on every detach.
     */
    var changeEvent = EventDispatcher()

    /**
     * Leaves landscape unassigned so that init2 copies it from the parent.
     */
    constructor(path: String? = null, anchor: String? = null) : this(null, path, anchor)

    constructor(landscape: Landscape?, path: String?, anchor: String? = null) {
        this.path = path
        this.anchor = anchor
        if (landscape != null) this.landscape = landscape
    }

    /**
     * Resolved once, on first read, by walking up the parents; the base version returns null at a
     * part with no parent, so the root view must come from an override of getInheritedContext.
     */
    private val inheritedContext = lazy {
        parent?.getInheritedContext()
    }

    /**
     * Throws IllegalStateException on first read when no ancestor supplies a view.
     */
    private val requiredContextHolder = lazy {
        checkNotNull(getInheritedContext())
    }

    /** The view the part lives in (its nearest ancestor's), for subclasses that read it as a value. */
    val requiredContext: LandscapeView3
        get() = requiredContextHolder.value

    var children = ArrayList<LandscapePart>()

    /**
     * -1 means no timeout; any other value makes buildPreloadTask wrap the result in a
     * DelayedTask.
     */
    private var preloadTimeout = -1L

    /**
     * Used only for fallback objects, where createDob multiplies them by the view's scale factor;
     * NaN leaves that coordinate unchanged.
     */
    var positionX = Float.NaN
    var positionY = Float.NaN
    /**
     * NaN means unset; createDob copies it to the dob's pseudoZ, multiplied by pixelsPerMeter when
     * the view has metrics.
     */
    private var pseudoZValue = Float.NaN
    /**
     * Converted to pseudoZ by dividing by pixelsPerMeter, either on attach or when it is set while
     * attached; with 20 and 4 pixels per meter, pseudoZ becomes 5 and createDob gives the dob 5 ×
     * 4 = 20.
     */
    private var pseudoZMetersValue = Float.NaN

    // The property forms in which callers read and set the two depths.
    var pseudoZ: Float
        @JvmName("pseudoZProperty") get() = getPseudoZ()
        @JvmName("assignPseudoZ") set(value) = setPseudoZ(value)
    var pseudoZMeters: Float
        @JvmName("pseudoZMetersProperty") get() = pseudoZMetersValue
        @JvmName("assignPseudoZMeters") set(value) = setPseudoZMeters(value)
    val context2: LandscapeContext
        get() = context
    val scaleFactor: Float
        @JvmName("scaleFactorValue") get() = getScaleFactor()
    var scale4: Float
        @JvmName("scale4Value") get() = getScale()
        @JvmName("assignScale4") set(value) = setScale4(value)
    /**
     * A disabled part is not attached by start or reorderChildren, and its object is hidden
     * instead.
     */
    internal var enabled = true
    /**
     * When false, getContainer requires an explicit container, and attach skips onPreAttach and
     * reorderChildren.
     */
    protected var useDobContainer = true
    /**
     * Depth whose pan offset sets dob.y in updatePosition instead of the resolved scale; it is
     * taken from pseudoZ when fixed is set to true.
     */
    protected var fixedPosition = Float.NaN

    /** Whether the part stands where the ground of its own depth lies, at its pseudoZ. */
    var fixed: Boolean
        get() = !fixedPosition.isNaN()
        set(value) {
            fixedPosition = if (value) getPseudoZ() else Float.NaN
        }
    /**
     * When set, updatePosition stretches scaleY by the vertical pan difference between this depth
     * and the base one.
     */
    private var scaleYReference = Float.NaN

    /**
     * Result of resolveParentScale, which is valid only while parentZCached is true.
     */
    private var cachedParentZ = Float.NaN
    /**
     * NaN means the part inherits its scale from its nearest ancestor that has one.
     */
    private var scale = Float.NaN

    /**
     * Must run once, before start, and a second call throws. With skipPreload the task is stored
     * but gets no listener and noPreloadTask stays false, so addChildAt2 and setEnabled will not
     * attach the part, though reorderChildren still does.
     */
    fun init2() {
        if (this.initialized) throw IllegalStateException("init() called for the second time")
        // A part built without a landscape needs a parent by now, or checkNotNull throws.
        if (!::landscape.isInitialized) landscape = checkNotNull(parent).landscape
        this.initialized = true
        context = landscape.context
        onInit()
        // Children are initialized depth first, after this part's onInit and before its preload
        // task is created.
        for (i in children.indices) {
            val child = children[i]
            if (!child.initialized) child.init2()
        }
        val preloadTask = createPreloadTask()
        this.preloadTask = preloadTask
        if (skipPreload) return
        // With nothing to load, the part counts as loaded at once, so a parent may attach it
        // straight away.
        if (preloadTask == null) {
            noPreloadTask = true
        }
        if (preloadTask != null) {
            if (!preloadTask.hasName()) {
                preloadTask.name = "LandscapePart.preloadTask, path=" + this.path
            }
            preloadTask.onFinishSignal.add(LandscapePartLoadListener(preloadTask, this))
        }
    }

    fun isPlaceholder(): Boolean = placeholder

    /**
     * Runs onPrepare before descending, without checking any lifecycle flag.
     */
    fun prepareAll() {
        onPrepare()

        children.forEach {
            it.prepareAll()
        }
    }

    /**
     * Needs a parent, so calling it on the root throws. This path attaches through attachShallow
     * only, so unlike attach it skips the meters conversion, adoption and reorderChildren.
     * Children start after this part is attached, and each attaches itself when this part is
     * attached, whatever its preload state.
     */
    fun start() {
        if (started) {
            Log2.log("LandscapePart.start(), second time call")
            return
        }
        startShallow()
        val parent = checkNotNull(parent)
        if (parent.attached) {
            if (enabled) {
                onPreAttach()
                attachShallow()
            } else {
                hideDob()
            }
        }
        for (i in children.indices) {
            val child = children[i]
            if (child.started) continue
            child.start()
        }
        if (parent.attached) onAttached()
    }

    /**
     * A missing parent is recorded to crash reporting but does not stop the call. The part is
     * started first if needed, and a second call returns early.
     */
    open fun attach() {
        if (this.parent == null) {
            val crashReporting = CrashReporting
            crashReporting.setStringKey("this", this.toString())
            crashReporting.recordException(IllegalStateException("parent is null"))
        }
        if (!this.started) {
            startShallow()
        }
        if (this.attached) {
            Log2.log("LandscapePart.attach(), second call")
            return
        }

        // Meters take precedence on attach, so a pseudoZ set directly is overwritten whenever
        // pseudoZMeters is set.
        if (!pseudoZMetersValue.isNaN()) {
            val pixelsPerMeter = requireContext().viewInfo.pixelsPerMeter
            setPseudoZ(pseudoZMetersValue / pixelsPerMeter)
        }
        attachShallow()
        // Children whose path has a slash are skipped. Matches are collected first and moved
        // afterwards, so the parent's child list is not changed while it is being read.
        if (adoptChildren) {
            // move display objects of children into this part's container
            val parent = getContainer().requireParent()
            val contentList = ArrayList<DisplayObject>()
            for (child in parent.getChildren()) {
                for (part in children) {
                    if (part.path?.contains("/") == true) continue
                    if (child.name == part.path) contentList.add(child)
                }
            }
            for (content in contentList) {
                getContainer().addChild(content)
            }
        }
        // Attaches the ready children into the now-bound container, then runs onAttached and
        // refresh over the subtree.
        if (useDobContainer) {
            onPreAttach()
            reorderChildren()
        }
        onAttached()
        refresh()
    }

    /**
     * Runs onStart for this part only; children are started by start() or addChildAt2.
     */
    private fun startShallow() {
        if (this.started) {
            Log2.log("LandscapePart.startShallow(), second time call")
            return
        }
        onStart()
        this.started = true
    }

    /**
     * Sets attached, binds the dob, runs onAttachSetup and then, if this part was shown, shows
     * each child whether it is attached or not.
     */
    private fun attachShallow() {
        if (this.attached) {
            Log2.log("LandscapePart.attachShallow(), second call")
            return
        }
        if (this.parent == null) {
            val crashReporting = CrashReporting
            crashReporting.setStringKey("this", this.toString())
            crashReporting.recordException(IllegalStateException("parent is null"))
        }
        attached = true


        attachDob()

        onAttachSetup()
        val iterator = children.iterator()
        while (iterator.hasNext()) {
            val child = iterator.next()
            if (shown) child.show()
        }
    }

    protected open fun onAttachSetup() {
    }

    protected open fun onAttached() {
    }

    /**
     * onShow runs before attached children are shown, and the shown flag is set last so that later
     * attaches show their children.
     */
    fun show() {
        onShow()
        for (child in children) {
            if (child.attached) child.show()
        }
        this.shown = true
    }

    protected open fun onShow() {
    }

    /**
     * The value is not stored; only children attached at the time receive it.
     */
    open fun setVisible2(value: Boolean) {
        onVisibleChanged(value)
        for (i in children.indices) {
            val child = children[i]
            if (child.attached) child.setVisible2(value)
        }
    }

    open fun getPseudoZ(): Float = pseudoZValue

    protected open fun onStart() {
    }

    /**
     * A null object is recorded to crash reporting instead of being thrown.
     */
    protected fun applyGround(sprite: DisplayObject?, value: Float) {
        if (sprite == null) {
            CrashReporting.recordException(IllegalArgumentException("ob is null"))
        } else {
            applyTint(sprite, value, "ground")
        }
    }

    protected open fun onVisibleChanged(value: Boolean) {
    }

    protected open fun onPreAttach() {
    }

    /**
     * The flag is cleared first, then the children are detached (each one clearing its own
     * subtree), listeners are notified, onDetach runs, and the dob is unbound last.
     */
    open fun detach() {
        if (!this.attached) {
            Log2.log("LandscapePart.detach(), part is not attached")
            return
        }
        this.attached = false
        detachChildren()
        changeEvent.dispatch(null)
        onDetach()
        if (this.dob != null) {
            detachDob()
        }
    }

    protected open fun onDetach() {
    }

    protected fun detachChildren() {
        // Iterates over a copy so the loop stays valid if a detach hook changes the children list.
        val arrayList = ArrayList(children)
        val n = arrayList.size
        for (i in 0 until n) {
            val child = arrayList[i]
            if (child.attached) child.detach()

        }
    }

    private fun attachDob() {
        if (this.dob != null) {
            Log2.log("LandscapePart.attachDob(), sprite is already attached, this=" + this)
            return
        }
        this.createDob()
    }

    /**
     * Only a fallback object is removed from its parent. An object found in the container stays
     * there, moved back to its recorded offset so the pan shift does not build up across attaches.
     */
    private fun detachDob() {
        val dob = checkNotNull(this.dob)
        removeFallbackDob()
        val offset = this.offset
        if (offset != null) {
            dob.x = offset.getValues()[0]
            dob.y = offset.getValues()[1]
        }
        this.dob = null
    }

    /**
     * While detached the value is only stored and is converted on the next attach. Throws when the
     * view's pixelsPerMeter is NaN.
     */
    fun setPseudoZMeters(value: Float) {
        if (pseudoZMetersValue == value) return
        pseudoZMetersValue = value
        if (!attached) return
        val pixelsPerMeter = requireContext().viewInfo.pixelsPerMeter
        if (pixelsPerMeter.isNaN()) throw IllegalStateException("LandscapePart.set-pseudoZ(), pixelsPerMeter is null, path=" + this.path)
        setPseudoZ(value / pixelsPerMeter)
    }

    open fun setPseudoZ(value: Float) {
        if (MathUtil.isEqual(pseudoZValue, value)) return
        // Only stores the value; the dob's pseudoZ is written from it in createDob.
        pseudoZValue = value
    }


    /**
     * Hide dob
     */
    private fun hideDob() {
        // Looks the object up in the parent's container by path, so it works without a bound dob;
        // it does nothing when the path is null or no object is found.
        val dobPath = this.path ?: return
        val parent = requireParent()
        val dob = DisplayUtil.getChildByPath(parent.getContainer(), dobPath)
        if (dob != null) {
            dob.isVisible = false
        }
    }

    protected open fun removeFallbackDob() {
        val fallback = this.fallbackDob
        if (fallback != null) fallback.parent?.removeChild(fallback)
    }

    /**
     * A null result makes createDob throw when it needs a fallback.
     */
    protected open fun createContainer(): DisplayObject? {
        return DisplayObjectContainer()
    }

    protected open fun onUpdate(delta: LandscapeDelta) {
    }

    fun update(delta: LandscapeDelta) {
        // Detached parts skip the whole subtree, and each detached child stops its own recursion.
        if (!attached) return
        onUpdate(delta)
        for (i in children.indices) {
            children[i].update(delta)
        }
    }

    protected open fun onInit() {
    }

    protected open fun onPrepare(){

    }
    /**
     * Replaces the stored task without adding a load listener.
     */
    fun setPreloadTask(value: Task2?) {
        this.preloadTask = value
    }

    protected fun getPreloadTask(): Task2? = preloadTask

    open fun onPreload(preloadTask: Task2) {
    }

    /**
     * Order matters: a running preload is cancelled before disposal, the subtree is detached, the
     * children are disposed (each one removes itself from this list), onDispose runs, and then the
     * part unlinks from its parent.
     */
    open fun dispose3() {
        preloadTask?.let {
            if (it.isRunning()) it.cancel()
            it.dispose()
        }
        if (attached) detach()
        removeAllChildren()
        onDispose()
        parent?.let {
            it.removeChild2(this)
            parent = null
        }
        disposed = true
    }

    protected open fun onDispose() {
    }

    /**
     * Passing the current container does nothing. Replacing a container detaches the children and
     * calls onContainerRemoved, and the children are attached again only when this part is
     * attached and the new container already has objects.
     */
    fun setContainer(ob: DisplayObjectContainer) {
        val oldContainer = this.containerValue
        if (oldContainer === ob) return
        if (oldContainer != null) {
            detachChildren()
            onContainerRemoved()
        }
        this.containerValue = ob
        if (this.attached && ob.getChildren().size != 0) {
            onPreAttach()
            reorderChildren()
        }
    }

    protected open fun onContainerRemoved() {
    }

    protected fun setSkipPreload(value: Boolean) {
        skipPreload = value
    }

    fun isNoPreloadTask(): Boolean = noPreloadTask

    /**
     * Children whose object already exists in the container are attached in list order. Those that
     * will get a new fallback are attached afterwards in their list order, so fallback insertion
     * by anchor or pseudoZ happens after every found object is bound. A child whose path has a
     * slash is always deferred. Children that are not loaded are left to their load listener, and
     * disabled children are hidden.
     */
    protected fun reorderChildren() {
        val deferredAttach = ArrayList<LandscapePart>()
        for (i in children.indices) {
            val child = children[i]
            val dobPath = child.path
            var exists = false
            if (dobPath != null && !dobPath.contains("/")) {
                exists = getContainer().getChildByNameOrNull(dobPath) != null
            }
            if (child.isEnabled()) {
                if (!child.attached && (child.skipPreload || child.noPreloadTask)) {
                    if (!exists) {
                        deferredAttach.add(child)
                    } else child.attach()
                }
            } else child.hideDob()
        }
        for (child in deferredAttach) {
            child.attach()
        }
    }

    open fun updateLayout() {
        updatePosition()
    }

    /**
     * Does nothing for a part belonging to another parent. Detaches before unlinking, logs when
     * the child is missing from the list, and records it if a detach override left it attached.
     */
    fun removeChild2(child: LandscapePart) {
        if (child.parent != this) return
        if (child.attached) child.detach()
        val i = this.children.indexOf(child)
        if (i != -1) {
            this.children.removeAt(i)
        } else Log2.log("LandscapePart.remove(), child not found in parent array.")
        child.parent = null
        if (child.attached) {
            val crashReporting = CrashReporting
            crashReporting.setStringKey("child", child.toString())
            crashReporting.recordException(IllegalStateException("child is attached after removal"))
        }
    }

    fun addChild(child: LandscapePart) = addChild2(child)

    protected open fun add(child: LandscapePart) = addChild2(child)

    /** Colours [ob] for its [distance] in the given [layer] ("ground", "light", "snow"...). */
    fun applyLayerColor(ob: DisplayObject, distance: Float, layer: String?) = applyTint(ob, distance, layer)

    fun applyColor(ob: DisplayObject, distance: Float) = applyTint(ob, distance, "ground")

    fun addChild2(child: LandscapePart) {
        addChildAt2(-1, child)
    }

    /**
     * -1 appends. The child first leaves its old parent, which detaches it, and is then caught up
     * with this part: initialized, started and attached if it is loaded. A child moved from
     * another started parent skips start and is reattached here only if its noPreloadTask flag is
     * set.
     */
    fun addChildAt2(index: Int, child: LandscapePart) {
        val parent = child.parent
        if (parent != null) parent.removeChild2(child)
        if (index != -1) children.add(index, child)
        else children.add(child)
        child.parent = this
        if (initialized && !child.initialized) child.init2()
        if (started && !child.started) child.start()
        if (attached && !child.attached && child.noPreloadTask) child.attach()
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    /**
     * Attaches the part when enabled, detaches it and hides its display object when disabled.
     */
    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        if (value) {
            val parent = checkNotNull(parent)
            if (parent.attached && noPreloadTask) attach()
            return
        }
        if (attached) {
            detach()
            hideDob()
        }
    }

    /**
     * x is offset.x plus the pan offset at the resolved scale. y uses fixedPosition's pan offset
     * when that is set. With scaleYReference, scaleY = (refY − baseY + baseScale) / baseScale, so
     * a 20-pixel difference over a height of 100 gives 1.2.
     */
    protected open fun updatePosition() {
        val dob = dob ?: return
        val z = resolveParentScale()
        var position = requireContext().computePanOffset(z)
        val offset = this.offset
        if (offset != null) {
            dob.x = offset.getValues()[0] + position.getValues()[0]
            if (!fixedPosition.isNaN()) position = requireContext().computePanOffset(fixedPosition)
            dob.y = offset.getValues()[1] + position.getValues()[1]
            val yValue = position.getValues()[1]
            if (!scaleYReference.isNaN()) {
                position = requireContext().computePanOffset(scaleYReference)
                val y = position.getValues()[1] - yValue
                dob.scaleY = (y + baseScale) / baseScale
            }
        } else {
            dob.x = position.getValues()[0]
            dob.y = position.getValues()[1]
        }
    }

    /**
     * Scale of this part, or of the nearest ancestor that has one set; the result is cached.
     */
    protected fun resolveParentScale(): Float {
        if (parentZCached) return cachedParentZ
        val root = landscape.rootPart
        if (this == root) return Float.NaN
        var parentScale = getScale()
        var part = this
        while (parentScale.isNaN() && part != root) {
            part = part.requireParent()
            parentScale = part.getScale()
        }
        cachedParentZ = parentScale
        parentZCached = true
        return parentScale
    }

    /**
     * A path like "trees/oak" looks up "trees" in the parent's container and binds "oak" inside
     * it; if "trees" is not a container, it logs and leaves dob null. A found object is made
     * visible and given the depth, while a missing one gets a fallback that is positioned, named
     * by the path and inserted by anchor. Either way the bound position and height are recorded at
     * the end.
     */
    protected open fun createDob() {
        val dobPath = this.path ?: return
        val parentContainer = checkNotNull(parent?.getContainer())
        var fallbackObject: DisplayObject?
        var targetContainer: DisplayObjectContainer
        val localDobPath: String
        if (dobPath.lastIndexOf("/") != -1) {
            // object part is in sub-container
            localDobPath = dobPath.substring(dobPath.lastIndexOf("/") + 1)
            val subContainerPath = dobPath.substring(0, dobPath.lastIndexOf("/"))
            val container = DisplayUtil.getChildByPath(parentContainer, subContainerPath)
            if (container !is DisplayObjectContainer) {
                Log2.log("LandscapePart.doAttachDob(), parent is not container")
                return
            } else {
                targetContainer = container
            }
        } else {
            localDobPath = dobPath
            targetContainer = parentContainer
        }

        val pseudoScale: Float
        val context = getInheritedContext()
        // Without view metrics the depth is copied unscaled.
        pseudoScale = if (context != null && context.hasMetrics()) {
            context.viewInfo.pixelsPerMeter
        } else 1f

        var fallback = targetContainer.getChildByNameOrNull(localDobPath)
        placeholder = fallback == null
        // With ignoreMissing, a missing object leaves the part attached but with no dob.
        if (placeholder && ignoreMissing) return
        if (fallback != null) {
            val isContainer = fallback is DisplayObjectContainer
            if (!isContainer && wrapInContainer) {
                // wrap the display object into a container that takes its place
                val container = DisplayObjectContainer()
                container.x = fallback.x
                container.y = fallback.y
                container.name = fallback.name

                if (isContainer) container.isInteractive = fallback.isInteractive
                val contentIndex = targetContainer.getChildren().indexOf(fallback)
                fallback.x = 0f
                fallback.y = 0f
                fallback.name = "content"
                container.addChild(fallback)
                targetContainer.addChildAt(
                    container,
                    contentIndex
                )
                fallback = container
            }
            // Computed again after the wrap, so a found empty container also counts as a
            // placeholder.
            placeholder = fallback is DisplayObjectContainer && fallback !is TextureBitmap && fallback.getChildren().size == 0
            fallback.isVisible = true
            if (!getPseudoZ().isNaN()) fallback.pseudoZ = getPseudoZ() * pseudoScale
            dob = fallback
        } else {
            // Reuses the fallback from an earlier attach so that it is created only once per part.
            fallbackObject = fallbackDob
            if (fallbackObject == null) {
                fallbackObject = checkNotNull(this.createContainer())
                this.fallbackDob = fallbackObject
            }
            if (!getPseudoZ().isNaN()) fallbackObject!!.pseudoZ = getPseudoZ() * pseudoScale
            this.dob = fallbackObject
            if (!getPseudoZ().isNaN()) fallbackObject!!.pseudoZ = getPseudoZ() * pseudoScale

            if (context != null) {
                val oneMeter = context.getScaleFactor()
                if (!positionX.isNaN()) fallbackObject!!.x = oneMeter * positionX
                if (!positionY.isNaN()) fallbackObject!!.y = oneMeter * positionY
            }
            fallbackObject!!.name = localDobPath
            if (this.anchor == null) {
                if (!fallbackObject!!.pseudoZ.isNaN()) {
                    // An object with a depth is placed among its siblings in pseudoZ order; one
                    // without a depth is appended.
                    ChildZOrderUtil.insertSortedByPseudoZ(targetContainer, fallbackObject)
                } else {
                    targetContainer.addChild(fallbackObject!!)
                }
            } else if ("#first" == this.anchor) {
                targetContainer.addChildAt(fallbackObject!!, 0)
            } else {
                var index: Int
                val anchorContainer = targetContainer.getChildByNameOrNull(this.anchor!!)
                // A missing anchor, or one not in the child list, falls back to the last index and
                // is logged.
                index =
                    targetContainer.getChildren().size - 1
                if (anchorContainer == null) {
                    Log2.log("LandscapePart.doAttachDob(), anchor not found, path=" + dobPath + ", anchor=" + this.anchor)
                } else {
                    index = targetContainer.getChildren().indexOf(anchorContainer)
                    if (index == -1) {
                        Log2.log("LandscapePart, anchorIndex = -1, path=" + dobPath + ", anchor=" + this.anchor)
                        index =
                            targetContainer.getChildren().size - 1
                    }
                }
                targetContainer.addChildAt(fallbackObject!!, index)
            }
        }
        val requiredDob = checkNotNull(this.dob)
        // Records the bound position as the offset that updatePosition adds the pan to and that
        // detachDob puts back.
        setDobPosition(requiredDob.x, requiredDob.y)
        baseScale = DisplayUtil.getHeightOf(requiredDob)
    }

    fun requireDob(): DisplayObject = checkNotNull(dob)

    /**
     * Reuses the existing vector in place after the first bind.
     */
    private fun setDobPosition(x: Float, y: Float) {
        if (offset == null) offset = Vector2(x, y) else {
            offset!!.getValues()[0] = x
            offset!!.getValues()[1] = y
        }
    }

    fun requireDob(localPath: String): DisplayObject = checkNotNull(findDob(localPath))

    /**
     * The base version delegates upward, so without an override higher in the chain it throws at
     * the root.
     */
    open fun findDob(localPath: String): DisplayObject? {
        val parent = checkNotNull(parent)
        return parent.findDob(localPath)
    }

    /**
     * The context fills the object's colour transform for the given value and layer tag, and only
     * then is the transform applied.
     */
    protected fun applyTint(ob: DisplayObject, value: Float, tag: String?) {
        val ct = ob.requestColorTransform()
        context.renderLayer(ct, value, tag)
        ob.applyColorTransform()
    }

    /**
     * A part that has not started does nothing; otherwise onRefresh runs for this part even when
     * it is detached, while only attached and enabled children are refreshed.
     */
    fun refresh() {
        if (!started) return
        onRefresh()
        for (i in children.indices) {
            val child = children[i]
            if (child.attached && child.isEnabled()) {
                child.refresh()
            }
        }
    }

    protected open fun onRefresh() {
    }

    /**
     * With own task A and child tasks B and C, the result is one composite of A, B and C; with no
     * child tasks it is A alone, or null when there are none at all. The timeout wraps only the
     * outermost result.
     */
    fun buildPreloadTask(): Task2? {
        if (skipPreload) return null
        var myPreloadTask = preloadTask
        var compositePreloadTask: CompositeTask? = null
        val n = children.size
        for (i in 0 until n) {
            val child = children[i]
            val childPreloadTask = child.buildPreloadTask() ?: continue
            if (compositePreloadTask == null) {
                compositePreloadTask = CompositeTask()
                compositePreloadTask.name = "LandscapePart.requestCompositePreloadTask(), c, LandscapePart=" + this
                if (myPreloadTask != null) compositePreloadTask.add(myPreloadTask)
                myPreloadTask = compositePreloadTask
            }
            compositePreloadTask.add(childPreloadTask)
        }
        if (preloadTimeout != -1f.toLong() && myPreloadTask != null) {
            return DelayedTask(preloadTimeout, myPreloadTask)
        }
        return myPreloadTask
    }

    fun requirePreloadTask(): Task2 = preloadTask
        ?: throw IllegalStateException("preloadTask missing for $name")

    fun setAdoptChildren(value: Boolean) {
        adoptChildren = value
    }

    protected fun setPreloadTimeout(value: Long) {
        preloadTimeout = value
    }

    /**
     * Reads the landscape's context directly, not the part's own context field.
     */
    fun getResources(): MathUtils = landscape.context.soundManager

    open fun getScaleFactor(): Float = requireContext().getScaleFactor()

    fun requireContext(): LandscapeView3 = requiredContextHolder.value

    open fun getInheritedContext(): LandscapeView3? {
        return inheritedContext.value
    }

    /**
     * With useDobContainer, it uses the explicit container, otherwise its own dob, otherwise the
     * parent's container, recursively; a group part therefore uses its parent's. It throws when
     * the chosen object is not a container.
     */
    fun getContainer(): DisplayObjectContainer {
        if (!useDobContainer) {
            if (containerValue == null) {
                val crashReporting = CrashReporting
                crashReporting.setStringKey("landscape", landscape.info?.id)
                throw IllegalStateException("container is null unexpectedly, this=" + this)
            }
            return containerValue!!
        }
        val container: DisplayObject = containerValue ?: dob ?: requireParent().getContainer()
        if (container is DisplayObjectContainer) return container
        throw IllegalStateException()
    }

    fun getStage2(): PixiStage = checkNotNull(landscape.stage)

    /**
     * NaN never equals NaN, so setting NaN again still clears the cached scales below.
     */
    open fun setScale4(value: Float) {
        if (this.scale == value) return
        this.scale = value
        invalidateParentZ(this)
    }

    open fun getScale(): Float {
        return scale
    }

    fun isPlaying(): Boolean {
        // Returns false instead of throwing when the landscape is not yet assigned.
        return ::landscape.isInitialized && landscape.isPlay
    }

    fun getGeo(): WeatherStage {
        return landscape.getYoStage()
    }

    fun getRenderer2(): MpPixiRenderer = context.renderer

    fun requireParent(): LandscapePart = checkNotNull(parent)

    /** A part that only groups its children, with no display object path of its own. */
    fun isGroup(): Boolean = path == null

    /** Called when the view has been laid out again; the part brings itself up to date. */
    open fun onDone() {
        refresh()
    }

    fun setIgnoreMissing(value: Boolean) {
        ignoreMissing = value
    }

    open fun hasContainer(): Boolean {
        return container != null || requireParent().hasContainer()
    }

    /**
     * Each dispose3 removes the child from this list through removeChild2, so index 0 moves on.
     * The counter stops the loop after 1000 passes, with a log, if a child does not leave.
     */
    fun removeAllChildren() {
        var i = 1000
        while (children.size != 0) {
            val child = children[0]
            child.dispose3()
            i -= 1
            if (i < 0) {
                Log2.log("infinite loop in LandscapePart")
                break
            }
        }
        children = ArrayList()
    }

    protected open fun matches(value: String): Boolean {
        return false
    }

    /**
     * Depth-first search that stops at the first part whose matches returns true; the base matches
     * is always false.
     */
    fun containsPart(value: String): Boolean {
        if (this.matches(value)) return true
        for (i in children.indices) {
            val child = children[i]
            if (child.containsPart(value)) return true
        }
        return false
    }

    /**
     * True as soon as any descendant has its own scale, stopping the search there.
     */
    fun hasScaledDescendant(): Boolean {
        if (childStateCached) return this.cachedChildState
        var scaled = false
        var i = 0
        val n = children.size
        while (i < n) {
            val child = children[i]
            if (!child.getScale()
                    .isNaN() || child.hasScaledDescendant()
            ) scaled = true
            if (scaled) break
            i += 1
        }
        this.cachedChildState = scaled
        childStateCached = true
        return scaled
    }

    override fun toString(): String {

        return if (name != null) {
            super.toString() + ", name=" + name
        } else super.toString()
    }

    /**
     * null means nothing to load, so init2 marks the part loaded at once.
     */
    protected open fun createPreloadTask(): Task2? {
        return null
    }

    companion object {
        /**
         * Clears the cached scale of this part and then recurses only into children that have no
         * scale of their own. A child with its own scale is not affected by an ancestor's scale, and
         * a child without children and with nothing cached has nothing to clear; a child with
         * nothing cached may still have descendants that cached the scale it passes on.
         */
        private fun invalidateParentZ(part: LandscapePart) {
            part.cachedParentZ = Float.NaN
            part.parentZCached = false
            val n = part.children.size
            for (i in 0 until n) {
                val child = part.children[i]
                if (!child.getScale().isNaN()) {
                    continue
                }
                if (!child.parentZCached && child.children.isEmpty()) {
                    continue
                }
                invalidateParentZ(child)
            }
        }
    }
}
