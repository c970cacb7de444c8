/*
 * Drives a landscape card's cover by choosing cover and thumbnail URLs for the current
 * LandscapeItem and handing them to callbacks the view supplies. Alongside, it reads the landscape
 * manifest to fill the observable photo author, night-view and water flags. The lateinit callbacks
 * must be assigned before onViewCreated, which parses the item and starts the first load.
 * loadCover sets loading to true and nothing in this class resets it, so setIsLoading(false) must
 * be called before another load. While loading, onItemUpdated only marks reloadPending, and
 * onCoverLoaded then runs the deferred load.
 */
package landscape.card

import app.download.UriUtils
import app.pritavan.LandscapeItem
import app.util2.AppInitializer
import app.util2.ArgsBundle
import app.core.Log2
import rs.lib.mp.event.EventFactory
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.file.FsFile
import rs.lib.mp.ui.ViewModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.NativeLandscapeIds

class CoverViewModel : ViewModel() {
    lateinit var landscapeItem: LandscapeItem
        private set
    lateinit var onLoadCover: (String) -> Unit
    lateinit var onLoadThumbnail: (String) -> Unit
    lateinit var nativeLandscapeThumbnailUriFactory: (String) -> String
    lateinit var onLoadCoverForItem: (LandscapeItem) -> Unit
    lateinit var onOpenUrl: (String) -> Unit

    private var urlAction: (() -> Unit)? = null
    private var manifestTask: LandscapeManifestLoadTask? = null
    private var manifestTaskItem: LandscapeItem? = null
    private var reloadPending = false

    val loading = ObservableValue(false)
    val urlReady = ObservableValue(false)
    @JvmField
    val photoAuthor = ObservableValue<CharSequence?>(null)
    @JvmField
    val hasNightView = ObservableValue(false)
    @JvmField
    val hasWater = ObservableValue(false)

    override fun onDispose() {
        cancelManifestLoad()
        loading.dispose()
        urlReady.dispose()
        photoAuthor.dispose()
        hasNightView.dispose()
    }

    /**
     * Precondition: no load is in progress, or check throws IllegalStateException. loading is set
     * and reloadPending is cleared before any callback runs, so an item update that arrives during
     * those callbacks is deferred instead of starting a nested load.
     */
    private fun loadCover() {
        Log2.logWithTag("CoverViewModel", "load: $landscapeItem")
        check(!loading.value) { "Already loading" }
        AppInitializer.ensureInitialized()
        setIsLoading(true)
        reloadPending = false
        requestLandscapeInfo()
        val landscapeId = landscapeItem.landscapeId
        // Local and content-URL landscapes leave through onLoadCoverForItem with no thumbnail or
        // cover URL, while an id matching none of the kinds reaches error() and throws.
        val coverUrl = when {
            LandscapeInfo.isRemote(landscapeId) -> {
                // The photo of a remote landscape is read from its local landscape directory
                val uri = LandscapeServer.createFileDownloadUri(landscapeItem.landscapeId, "photo.jpg")
                val dir = LandscapeServer.getLandscapeDirForRemoteLandscape(landscapeItem.landscapeId)
                val fileName = UriUtils.extractLastSegment(uri)
                "file://" + FsFile(dir.getPath(), fileName).getPath()
            }
            LandscapeInfo.isLocal(landscapeId) || LandscapeInfo.isContentUrl(landscapeId) -> {
                onLoadCoverForItem(landscapeItem)
                return
            }
            LandscapeInfo.isNative(landscapeId) -> LandscapeServer.createNativeLandscapeCoverDownloadUri(NativeLandscapeIds.findShortId(landscapeId))
            else -> null
        } ?: error("Required value was null.")
        // The thumbnail is requested before the cover, so the view can show it while the larger
        // image loads.
        if (LandscapeInfo.isNative(landscapeId)) {
            val nativeLandscapeId = NativeLandscapeIds.findShortId(landscapeId)
            val thumbUrl = nativeLandscapeThumbnailUriFactory(nativeLandscapeId)
            onLoadThumbnail(thumbUrl)
        }
        else if (LandscapeInfo.isRemote(landscapeId)) {
            onLoadThumbnail(landscapeItem.thumbnailUrl ?: "")
        }
        onLoadCover(coverUrl)
    }

    private fun cancelManifestLoad() {
        val task = manifestTask
        if (task != null) {
            // Listeners are removed before cancel, so a cancelled task can neither populate the
            // flags nor clear manifestTask after a newer task has replaced it.
            task.onFinishSignal.removeAll()
            task.cancel()
            manifestTask = null
        }
    }

    private fun requestLandscapeInfo() {
        // Native landscapes only use already cached info and never start a manifest load, so if
        // nothing is cached the flags keep their previous values.
        if (!LandscapeInfo.isNative(landscapeItem.landscapeId)) {
            startManifestLoad()
            return;
        }
        val info = LandscapeInfoCollection.getOrNull(landscapeItem.landscapeId) ?: return
        populateLandscapeInfo(info)
    }

    private fun startManifestLoad() {
        // At most one manifest load runs at a time; a repeated request for the same landscape
        // reuses the running one.
        val landscapeId = landscapeItem.landscapeId
        // manifestTaskItem is not cleared on finish, but manifestTask is, so once a task completes
        // the same landscape can be loaded again.
        if (manifestTask != null && manifestTaskItem?.landscapeId == landscapeId) return
        cancelManifestLoad()
        val task = LandscapeManifestLoadTask(landscapeId)
        task.onFinishSignal.add(EventFactory.create<Any?> { _ ->
            if (task.isSuccess) {
                LandscapeInfoCollection.getOrNull(landscapeId)?.let {
                    // The item's info is filled only when absent, so info already attached from
                    // the cache in onViewCreated is kept.
                    if (landscapeItem.info == null) landscapeItem.info = it
                    populateLandscapeInfo(it)
                }
            }
            // Cleared whatever the outcome, so a later request for the same landscape starts a
            // fresh task.
            manifestTask = null
        })
        manifestTask = task
        manifestTaskItem = landscapeItem
        task.start()
    }

    private fun populateLandscapeInfo(info: LandscapeInfo) {
        // Without a manifest nothing is updated, and values from an earlier landscape remain.
        if (!info.hasManifest) {
            Log2.log("populateLandscapeInfo: manifest NOT loaded")
            return
        }
        val photoAuthor = info.manifest.defaultView.photoAuthor
        this.photoAuthor.value = photoAuthor
        // urlAction is replaced only when there is a non-empty author; otherwise the previous
        // action stays. A null photoUrl gives an action that does nothing.
        if (photoAuthor != null && photoAuthor.isNotEmpty()) {
            val photoUrl = info.manifest.defaultView.photoUrl
            urlAction = { photoUrl?.let { onOpenUrl(it) } }
        }
        hasNightView.value = info.manifest.hasView(LandscapeViewInfo.ID_NIGHT)
        hasWater.value = info.manifest.defaultView.water != null
    }

    /**
     * Does nothing until a manifest with a non-empty photo author has been populated.
     */
    fun runUrlAction() {
        urlAction?.invoke()
    }

    fun onCoverLoaded() {
        Log2.logWithTag("CoverViewModel", "onCoverLoaded: isReloadPending=${reloadPending}")
        // loading must already be false here, or the check in loadCover throws.
        if (reloadPending) {
            loadCover()
        }
    }

    fun onItemUpdated(item: LandscapeItem) {
        Log2.logWithTag("CoverViewModel", "onItemUpdated: item=${item}")
        // Example: while item A loads, item B arrives. landscapeItem becomes B and reloadPending
        // is set. The next onCoverLoaded then loads B.
        landscapeItem = item
        // A load is in progress; reload once the cover has been loaded
        if (loading.value) {
            reloadPending = true
            return
        }
        loadCover()
    }

    fun onLandscapeInfoChanged(landscapeInfo: LandscapeInfo) {
        populateLandscapeInfo(landscapeInfo)
    }

    fun loadCoverForItem() {
        check(!urlReady.value)
        onLoadCoverForItem(landscapeItem)
    }

    fun onViewCreated(args: ArgsBundle) {
        // The "item" argument must be present and hold a LandscapeItem JSON string. Cached info is
        // attached before the stub check.
        val item = LandscapeItem.fromJsonString(args.requireString("item"))
        val cached = LandscapeInfoCollection.getOrNull(item.landscapeId)
        if (cached != null) item.info = cached
        landscapeItem = item
        Log2.logWithTag("CoverViewModel", "onViewCreated: item=${landscapeItem}")
        check(!landscapeItem.isStub)
        // If a load is already running, the new item is stored but not loaded, and no reload is
        // queued.
        if (loading.value) {
            return
        }
        reloadPending = false
        loadCover()
    }

    fun onViewDestroyed() {
        cancelManifestLoad()
    }

    fun setIsLoading(value:Boolean) {
        // Assigns and logs only on an actual change, so setting the same value twice has no
        // effect.
        if (value != loading.value) {
            loading.value = value
            Log2.logWithTag("CoverViewModel", "setIsLoading: $value")
        }
    }

    companion object
}
