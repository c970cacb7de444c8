/*
 * Holds the state of one landscape, keyed by its id: manifest, views, trial and like status,
 * timestamps and per-orientation transforms. It also keeps a main-thread instance and
 * background-thread copies in step. Setters record a pending LandscapeInfoDelta through
 * requestDelta, and apply schedules validate. validate dispatches that delta on onChange and, in a
 * bound thread copy, posts a sealed copy to the main thread for mainInfo.setContent. A thread copy
 * is first bound by running the task from syncToMainInfo; after that, main-side changes come back
 * through onMainInfoChange, and the isThreadCopy flag on the delta stops a change from bouncing
 * back. Companion helpers classify ids by URL scheme and hold file-name and MIME constants.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.core.Clock
import app.core.DebugFlags
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.file.PathUtils
import rs.lib.mp.file.StoragePaths
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.Task2
import rs.lib.mp.thread.ControlledFunction
import rs.lib.mp.thread.ThreadProtected
import app.telemetry.CrashReporting
import app.time.TimeUtils
import yo.lib.mp.model.landscape.ui.CustomJsonBooleanRepo
import yo.lib.mp.model.landscape.ui.LandscapeCheckBox

/**
 * Bound to one controlling thread through ThreadProtected, whose assertThread and assertSeal guard
 * most writes; a sealed copy is what gets posted between threads.
 */
class LandscapeInfo(val id: String) : ThreadProtected() {
    var openCounter: Int = 0
        set(value) {
            assertThread()
            assertSeal()
            // The equality check means a write of the same value records no delta, so it causes no
            // onChange dispatch and no cross-thread sync.
            if (field == value) return
            field = value
            invalidateAll()
        }
    /**
     * A plain field with no setter, so changing it records no delta; setContent still carries it
     * across copies.
     */
    var serverVersionCheckTimestamp: Long = 0
    var likeStatus: LikeStatus = LikeStatus.DEFAULT
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }
    private lateinit var _manifest: LandscapeManifest
    private val _views = ArrayList<LandscapeViewInfo>()
    var isReloadPending: Boolean = false
        set(value) {
            // Unlike most setters, this one skips assertThread and assertSeal before invalidating.
            if (field == value) return
            field = value
            invalidateAll()
        }
    var isRedownloadPending: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }
    var localPath: String? = null
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            assertSeal()
            // Only enforced when DebugFlags.debug is on, so a release build stores such a path as
            // given.
            if (DebugFlags.debug && value != null && value.startsWith("file://")) {
                throw IllegalArgumentException("path must NOT contain schema")
            }
            if (DebugFlags.debug && id.startsWith("content://")) {
                throw IllegalArgumentException("Document landscapes do NOT have local path")
            }
            field = value
        }
    @JvmField
    var hasManifest = false
    var timestamp: Long = 0
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }
    var trialTimestamp: Long = 0
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }
    var trialDaysCounter: Int = 0
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }
    var isRewardedTrial: Boolean = false
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }
    var isNew: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }
    var isNotified: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }
    var filesExpirationGmt: Long = 0
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }
    /**
     * Like serverVersionCheckTimestamp, assigning this records no delta; isPremium reads it.
     */
    var serverInfo: ServerLandscapeInfo? = null
    var customJson: JsonObject? = null
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }
    private var portraitInfo = OrientationInfo()
    private var landscapeInfo = OrientationInfo()

    private val threadInitTask by lazy { ThreadInitTask() }

    // Copies changes made on the main info into this thread copy
    internal val onMainInfoChange = object : ObjectEventListener<DataEvent> {
        override fun onEvent(value: DataEvent) {
            val delta = value.data as LandscapeInfoDelta
            // Deltas produced by a thread copy's own sync into the main info are ignored here, so
            // a copy does not reload what it just pushed.
            if (delta.isThreadCopy) return
            // The copy is made and sealed on the main thread, where mainInfo belongs; only the
            // sealed copy crosses to this info's thread.
            val copy = mainInfo.copy()
            copy.seal()
            threadController!!.post {
                setContent(copy)
                // Marks the delta raised by setContent as coming from the main info, so validate
                // dispatches it without posting it back.
                this@LandscapeInfo.delta?.isThreadCopy = true
            }
        }
    }
    /**
     * Runs validate on this info's threadController; requestDelta invalidates it and apply calls
     * it asynchronously, so several setter calls can be folded into one validate.
     */
    private val validateAction = ControlledFunction({ validate() }, "Landscape.validate()", threadController)

    internal var delta: LandscapeInfoDelta? = null
    lateinit var mainInfo: LandscapeInfo
        internal set

    var onChange = EventDispatcher(true)
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            field = value
        }
    val views: List<LandscapeViewInfo>
        get() = _views
    val manifest: LandscapeManifest
        get() = _manifest

    init {
        if (id.startsWith("file://")) {
            localPath = id.replace("file://", "")
        } else if (id.startsWith("assets://")) {
            localPath = id.replace("assets://", "")
        } else if (id.startsWith("document://")) {
            localPath = StoragePaths.normalize(id)
        } else if (id.startsWith("/")) {
            throw IllegalStateException("Absolute file paths as id are not allowed. Id cannot start with \"/\"")
        }
    }

    internal fun validate() {
        assertThread()
        // The delta is detached before dispatch, so changes made by listeners start a fresh delta
        // and a fresh validate.
        val delta = this.delta
        if (delta == null) return
        this.delta = null
        // Only a bound thread copy pushes to the main info, and only when the delta came from a
        // local change; a delta created by applying main-side content keeps isThreadCopy true and
        // stays local.
        if (this::mainInfo.isInitialized && !delta.isThreadCopy) {
            val copy = copy()
            copy.seal()
            Clock.mainThreadController.post {
                mainInfo.setContent(copy)
                // Flags the main info's resulting delta so the onMainInfoChange listeners of
                // thread copies skip it.
                mainInfo.delta?.isThreadCopy = true
            }
        }
        val e = DeltaEvent(Event.changeType(), delta)
        onChange.dispatch(e)
    }

    fun addView(view: LandscapeViewInfo) {
        // Also registered through addInterThreadChild; setContent removes that registration before
        // clearing the list.
        _views.add(view)
        addInterThreadChild(view)
    }

    fun apply() {
        assertThread()
        validateAction.callAsync()
    }

    fun copy(): LandscapeInfo {
        assertThread()
        // The new info runs the id-based init again, then receives every field through setContent;
        // it is neither sealed nor bound to a main info.
        val result = LandscapeInfo(id)
        result.setContent(this)
        return result
    }

    fun disLike() {
        assertThread()
        // Returns early when already disliked; otherwise the likeStatus setter records the delta.
        if (likeStatus == LikeStatus.DISLIKED) return
        likeStatus = LikeStatus.DISLIKED
        invalidateAll()
    }

    fun dispose() {
        // Removal is posted to the main thread because the main info's onChange getter asserts its
        // own thread; nothing is removed if this copy was never bound.
        Clock.mainThreadController.post {
            if (this::mainInfo.isInitialized) {
                mainInfo.onChange.removeListener(onMainInfoChange)
            }
        }
    }

    fun findViewById(id: String?): LandscapeViewInfo? {
        // Linear scan returning the first match; passing null finds the view whose id is null,
        // which setManifest treats as the default view.
        for (view in _views) {
            if (view.id == id) {
                return view
            }
        }
        return null
    }

    fun getDefaultView(): LandscapeViewInfo {
        assertThread()
        // Throws IndexOutOfBoundsException when no views have been added yet.
        return views[0]
    }

    fun getOrientationInfo(orientation: Int): OrientationInfo {
        assertThread()
        return when (orientation) {
            // Orientation 1 is portrait, 2 is landscape, and any other value throws.
            1 -> this.portraitInfo
            2 -> this.landscapeInfo
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    fun invalidateAll() {
        assertThread()
        assertSeal()
        // Marks the whole info as changed rather than a single field.
        requestDelta().all = true
    }

    fun isContentUri(): Boolean {
        return isContentUrl(id)
    }

    fun isLiked(): Boolean {
        return likeStatus == LikeStatus.LIKED
    }

    fun isMainInfoAvailable(): Boolean {
        // True once mainInfo is assigned, as ThreadInitTask does; the main instance itself stays
        // unbound, so this is false there.
        return this::mainInfo.isInitialized
    }

    fun isNative(): Boolean {
        return isNative(id)
    }

    fun isPremium(): Boolean {
        // These two ids are premium regardless of serverInfo; otherwise a missing serverInfo
        // counts as not premium.
        if ("com.yowindow.station" == id || "com.yowindow.ocean" == id) return true
        return serverInfo?.isPremium == true
    }

    fun isTrialMode(): Boolean {
        // A zero day count means no trial. An unset trialTimestamp counts as still in trial.
        // Otherwise, with 3 days, the window is 3 * 86400000 = 259200000 ms from trialTimestamp.
        if (trialDaysCounter == 0) return false
        return TimeUtils.isUnset(trialTimestamp) || Clock.now() - trialTimestamp < trialDaysCounter * 86400000L
    }

    fun like() {
        assertThread()
        if (likeStatus == LikeStatus.LIKED) return
        // Same flow as disLike: a no-op when already liked.
        likeStatus = LikeStatus.LIKED
        invalidateAll()
    }

    fun requestDelta(): LandscapeInfoDelta {
        assertThread()
        var delta = this.delta
        if (delta == null) {
            delta = LandscapeInfoDelta(this)
            this.delta = delta
        }
        // In a bound copy, any new local change clears isThreadCopy, so validate pushes it to the
        // main info even if the pending delta began as a main-side sync.
        if (this::mainInfo.isInitialized) {
            delta.isThreadCopy = false
        }
        // Each call marks validateAction dirty, so a later apply has work to do.
        validateAction.invalidate()
        return delta
    }

    fun setContent(ob: LandscapeInfo) {
        assertThread()
        // The manifest is applied first because setManifest may add views, which changes the size
        // compared below.
        if (ob.hasManifest) {
            setManifest(ob.manifest)
        }
        serverInfo = ob.serverInfo
        val size = views.size
        val sizeOb = ob.views.size
        // When view counts differ, the list is rebuilt from copies of the source views, skipping
        // source views past the manifest's view count; when they match, views are updated in place
        // by index.
        if (size != sizeOb) {
            for (view in views) {
                removeInterThreadChild(view)
            }
            _views.clear()
            for ((i, vo) in ob.views.withIndex()) {
                if (ob.hasManifest && i >= ob.manifest.views.size) {
                    continue
                }
                addView(vo.copy(this))
            }
        } else {
            for ((i, vo) in ob.views.withIndex()) {
                views[i].setContent(vo)
            }
        }
        hasManifest = ob.hasManifest
        isNew = ob.isNew
        isNotified = ob.isNotified
        isRedownloadPending = ob.isRedownloadPending
        isReloadPending = ob.isReloadPending
        filesExpirationGmt = ob.filesExpirationGmt
        timestamp = ob.timestamp
        trialTimestamp = ob.trialTimestamp
        trialDaysCounter = ob.trialDaysCounter
        isRewardedTrial = ob.isRewardedTrial
        likeStatus = ob.likeStatus
        serverVersionCheckTimestamp = ob.serverVersionCheckTimestamp
        // A null source path never clears an existing localPath.
        if (ob.localPath != null) {
            localPath = ob.localPath
        }
        openCounter = ob.openCounter
        // The OrientationInfo objects are updated in place rather than replaced, so references
        // handed out by getOrientationInfo stay valid.
        portraitInfo.setContent(ob.portraitInfo)
        landscapeInfo.setContent(ob.landscapeInfo)
        customJson = ob.customJson
    }

    fun setManifest(value: LandscapeManifest) {
        assertThread()
        _manifest = value
        // The manifest is sealed before it is stored, so it cannot be changed after it is
        // attached.
        if (!value.isSealed()) {
            value.seal()
        }
        hasManifest = true
        // Views are matched to manifest entries by id; missing ones are created, and existing ones
        // keep their other state.
        for (vo in value.views) {
            val id = vo.id
            var view = findViewById(id)
            if (view == null) {
                view = LandscapeViewInfo(this)
                view.id = id
                addView(view)
            }
            view.setManifest(vo)
        }
        // Requires a view with a null id to exist once the manifest views are applied; otherwise
        // checkNotNull throws IllegalStateException.
        val defaultView = checkNotNull(findViewById(null))
        defaultView.setManifest(value.defaultView)
        val propertiesUi = manifest.propertiesUi
        if (propertiesUi != null) {
            val children = propertiesUi.children
            if (children != null) {
                for (item in children) {
                    if (item !is LandscapeCheckBox) continue
                    // Check-box repos are attached only on an info controlled by the main thread,
                    // and only where no repo is set yet, so repeat calls leave existing repos in
                    // place.
                    if (threadController == Clock.mainThreadController) {
                        val repo = item as LandscapeCheckBox
                        if (repo.repo != null) continue
                        item.repo = CustomJsonBooleanRepo(this, item.id, item.default)
                    }
                }
            }
        }
        // Sets the manifest flag on the delta instead of invalidating everything.
        requestDelta().manifest = true
    }

    fun setOrientationInfo(orientation: Int, info: OrientationInfo) {
        assertThread()
        when (orientation) {
            1 -> this.portraitInfo = info
            2 -> this.landscapeInfo = info
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    fun syncToMainInfo(): Task2 {
        // Throws IllegalStateException when called on the main thread for an info that the main
        // thread controls.
        check(!(threadController == Clock.mainThreadController && Clock.isMainThread()))
        // The task is lazily created once, so every call returns the same instance.
        return threadInitTask
    }

    override fun toString(): String {
        var s = """
id=$id
localPath=$localPath
isNew=$isNew
isNotified=$isNotified
isRedownloadPending=$isRedownloadPending
isReloadPending=$isReloadPending
isPremium=${isPremium()}
isLiked=${isLiked()}
filesExpirationGmt=${TimeUtils.formatTimestamp(filesExpirationGmt)}
timestamp=${TimeUtils.formatTimestamp(timestamp)}
serverVersionCheckTimestamp=${TimeUtils.formatTimestamp(serverVersionCheckTimestamp)}
trialTimestamp=${TimeUtils.formatTimestamp(trialTimestamp)}
trialDaysCounter=$trialDaysCounter
isRewardedTrial=$isRewardedTrial
likeStatus=$likeStatus
openCounter=$openCounter
        """.trimIndent()
        // Optional sections are appended only when present: manifest, serverInfo, each transform,
        // then every view with its index.
        if (hasManifest) {
            val manifest = manifest
            s += "\nmanifest...\n$manifest"
        }
        val serverInfo = serverInfo
        if (serverInfo != null) {
            s += "\nserverInfo...\n$serverInfo"
        }
        if (portraitInfo.transform != null) {
            val portrait = portraitInfo.toJsonString()
            s += "\nportraitInfo...\n$portrait"
        }
        if (landscapeInfo.transform != null) {
            val landscape = landscapeInfo.toJsonString()
            s += "\nlandscapeInfo...\n$landscape"
        }
        for ((i, vo) in views.withIndex()) {
            s += "\nview$i\n$vo"
        }
        return s
    }

    companion object {
        const val MANIFEST_FILE_NAME = "landscape.ywlj"
        const val MANIFEST_FILE_EXTENTION = "ywlj"
        const val ARCHIVE_FILE_NAME = "landscape.yla"
        const val PHOTO_FILE_NAME = "photo.jpg"
        const val DEPTH_MAP_FILE_NAME = "depth_map.jpg"
        const val PARALLAX_MAP_FILE_NAME = "parallax_map.jpg"
        const val MASK_FILE_NAME = "mask.png"
        const val WATER_MASK_FILE_NAME = "water_mask.png"
        const val NO_MEDIA_FILE_NAME = ".nomedia"
        const val MIME_TYPE = "application/yowindow"
        const val MASK_MIME_TYPE = "image/png"
        const val PHOTO_MIME_TYPE = "image/jpeg"
        const val TYPE_PICTURE = "picture"
        const val TYPE_PLUGIN = "plugin"
        const val FILE_EXTENSION = "yla"
        const val FILE_NAME_SUFFIX = "." + FILE_EXTENSION
        const val THUMBNAIL_FILE_SUFFIX = ".thumb_new2"

        @JvmStatic
        fun normalizeId(id: String?): String? {
            var result = id ?: return null
            if (result.indexOf("file://") == 0) {
                result = result.substring(7)
            }
            if (result.indexOf("assets://") == 0) {
                result = result.substring(9)
            }
            return result
        }

        @JvmStatic
        fun buildLandscapeIdForLocalAbsolutePath(absolutePath: String): String {
            return "file://$absolutePath"
        }

        fun authoredCachedUrl(landscapeId: String, suffix: String? = null): String {
            val path: String = StoragePaths.normalize(landscapeId)
            var result = "cache://landscape/my/unzip/" + PathUtils.getBaseName(path)
            if (suffix != null) result += "/$suffix"
            return result
        }

        @JvmStatic
        fun isLocal(landscapeId: String): Boolean {
            // Document, assets, file and content ids all count as local, although only file,
            // assets and document ids get a localPath in init.
            return landscapeId.startsWith("file://")
                    || landscapeId.startsWith("document://")
                    || landscapeId.startsWith("assets://")
                    || landscapeId.startsWith("content://")
        }

        @JvmStatic
        fun isContentUrl(landscapeId: String): Boolean {
            return landscapeId.startsWith("content://")
        }

        @JvmStatic
        fun isRemote(landscapeId: String): Boolean {
            return landscapeId.startsWith("http:") || landscapeId.startsWith("https:")
        }

        fun isNative(landscapeId: String): Boolean {
            return NativeLandscapeIds.isNative(landscapeId)
        }

        @JvmStatic
        fun isAssetsUrl(landscapeId: String): Boolean {
            return landscapeId.startsWith("assets://")
        }

        fun isYlaUrl(landscapeId: String): Boolean {
            // The match ignores case, so an id ending in ".YLA" also counts.
            return landscapeId.endsWith(FILE_EXTENSION, true)
        }
    }

    /**
     * Background-thread only
     */
    inner class ThreadInitTask : Task2() {
        /**
         * The main info is looked up, subscribed to and copied in one main-thread step, so a
         * main-side change made after the snapshot is delivered through onMainInfoChange.
         */
        override fun doStart() {
            Clock.mainThreadController.post {
                val main = LandscapeInfoCollection.get(id)
                mainInfo = main
                main.onChange.addListener(onMainInfoChange)
                val copy = main.copy()
                copy.seal()
                // done() is called only after the snapshot has been applied on this info's own
                // thread, so awaiting the task guarantees loaded content.
                threadController.post {
                    setContent(copy)
                    done()
                }
            }
        }
    }

    class OrientationInfo {
        @JvmField
        var transform: LandscapeTransform? = null

        /**
         * If both sides have a transform, the existing object is updated with assign; if only the
         * source has one, a new transform is built from it; if the source has none, the transform
         * is cleared.
         */
        fun setContent(ob: OrientationInfo) {
            val transform = this.transform
            val oTransform = ob.transform
            if (transform == null) {
                if (oTransform != null) {
                    this.transform = LandscapeTransform(oTransform)
                } else {
                    this.transform = null
                }
            } else if (oTransform != null) {
                transform.assign(oTransform)
            } else {
                this.transform = null // erase
            }
        }

        fun toJsonString(): String? {
            if (transform == null) {
                return null
            }
            val jo = mutableMapOf<String, JsonElement>()
            writeJson(jo)
            return JsonUtils.toJsonString(JsonObject(jo))
        }

        /**
         * Writes {"scale": s, "pan": {"x": px, "y": py}}, and writes nothing when there is no
         * transform.
         */
        fun writeJson(jo: MutableMap<String, JsonElement>) {
            val transform = this.transform ?: return
            JsonUtils.putDouble(jo, "scale", transform.scale.toDouble())
            val panJo = mutableMapOf<String, JsonElement>()
            JsonUtils.putFloat(panJo, "x", transform.pan.data[0])
            JsonUtils.putFloat(panJo, "y", transform.pan.data[1])
            JsonUtils.putObject(jo, "pan", JsonObject(panJo))
        }

        /**
         * A non-object element returns false and leaves the current transform untouched; a missing
         * scale becomes 1, and a missing pan leaves the new transform's default pan.
         */
        fun readJson(jo: JsonElement): Boolean {
            val transform = LandscapeTransform()
            if (jo !is JsonObject) return false
            this.transform = transform
            transform.scale = JsonUtils.getFloatOrDefault(jo, "scale", 1.0f)
            val panJo = JsonUtils.getObject(jo, "pan")
            if (panJo != null) {
                transform.pan.data[0] = JsonUtils.getFloatOrDefault(panJo, "x", 0.0f)
                transform.pan.data[1] = JsonUtils.getFloatOrDefault(panJo, "y", 0.0f)
            }
            return true
        }

        companion object {
            fun fromJsonStringOrNull(s: String?): OrientationInfo? {
                // Null or empty text gives null; a parse failure is logged to CrashReporting and
                // also gives null.
                if (s == null || s == "") return null
                val jo = JsonUtils.parseResult(s) ?: return null
                val root = jo.element
                if (root == null) {
                    jo.exception?.let { CrashReporting.logException(it) }
                    return null
                }
                val result = OrientationInfo()
                return if (!result.readJson(root)) null else result
            }
        }
    }

    enum class LikeStatus(val status: Int) {
        DEFAULT(0),
        LIKED(1),
        DISLIKED(-1);

        companion object {
            /**
             * Unknown codes throw IllegalStateException; for example, 2 matches no entry.
             */
            fun fromInt(value: Int): LikeStatus = checkNotNull(values().firstOrNull { it.status == value })
        }
    }
}
