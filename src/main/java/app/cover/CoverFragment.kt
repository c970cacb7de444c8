/*
 * Shows a landscape's cover inside a header in two stages: a quick thumbnail that Picasso loads
 * into thumbnailCover, then a higher-resolution bitmap in coverView laid over it. onCreate wires
 * callbacks into a CoverViewModel shared with the parent fragment, and the view model decides when
 * onLoadThumbnail, onLoadCover or onLoadCoverForItem run. The high-resolution path first tries
 * Picasso's cache and otherwise asks the LandscapeCoverImageLoader, whose bitmapSignal delivers
 * the result. Both images are center-cropped by a matrix to the header size. setupViews must run
 * after onCreate, because it reads headerHeight and the view model.
 */
package app.cover

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.actions.LandscapeCoverImageLoader
import app.android.BundleExtensions
import app.flags.AppBuildInfo
import app.pritavan.LandscapeItem
import app.thumbnail2.DimenIds
import app.thumbnail2.ViewIds
import app.ui.AnimationHelper
import app.util2.ArgsBundle
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import app.coroutines.AppCoroutineContext
import imageloading.getBitmapOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import landscape.card.CoverViewModel
import app.core.Log2
import views.ViewUtils
import yo.lib.mp.model.landscape.LandscapeInfo

class CoverFragment : Fragment() {
    companion object {
        /**
         * Stores the item as a JSON string under "item"; setupViews later passes these arguments
         * to the view model as a map.
         */
        fun newInstance(item: LandscapeItem): CoverFragment {
            val f = CoverFragment()
            val bundle = Bundle()
            bundle.putString("item", item.toJsonString())
            f.arguments = bundle
            return f
        }
    }

    private val loader = LandscapeCoverImageLoader()
    private lateinit var viewModel: CoverViewModel
    private var headerHeight = 0
    private var statusBarHeight = 0
    private lateinit var coverView: ImageView
    private lateinit var thumbnailCover: ImageView
    private var currentBitmap: Bitmap? = null
    private var loadJob: Job? = null
    private var nativeLandscape: Boolean = true

    /**
     * Kept in a field because Picasso holds targets only weakly. Each new load calls cancelRequest
     * with this same object first, which drops any earlier thumbnail request. A null bitmap still
     * clears the loading flag but leaves the thumbnail unchanged.
     */
    private val coverTarget = object : Target {
        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
            viewModel.setIsLoading(false)
            if (bitmap == null) return
            applyThumbnailImage(bitmap)
        }
        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
            viewModel.setIsLoading(false)
        }
        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
    }

    private fun applyCoverImage(bitmap: Bitmap) {
        Log2.info("CoverFragment", "applyCoverImageWithTransformation")
        coverView.setImageBitmap(bitmap)
        // Measures the decor view, which reads zero before the window is laid out, so the display
        // width is used until then.
        val decorWidth = requireActivity().window.decorView.width
        val windowWidth = (if (decorWidth > 0) decorWidth else resources.displayMetrics.widthPixels).toFloat()
        val bmWidth = bitmap.width.toFloat()
        // The scale is the larger of the width and height ratios, so the bitmap covers the whole
        // area and the overflow is cropped. Example: an area 1080 wide and 600 high with a
        // 1200x800 bitmap gives 0.9 against 0.75, so the scale is 0.9, the scaled size is
        // 1080x720, diffX is 0 and diffY is 120.
        var scale = windowWidth / bmWidth
        val windowHeight = (headerHeight - statusBarHeight).toFloat()
        val bmHeight = bitmap.height.toFloat()
        val heightScale = windowHeight / bmHeight
        if (heightScale > scale) scale = heightScale
        val matrix = Matrix()
        matrix.setScale(scale, scale)
        val scaledWidth = bmWidth * scale
        val scaledHeight = bmHeight * scale
        val diffX = scaledWidth - windowWidth
        val diffY = scaledHeight - windowHeight
        // Horizontal overflow is always split evenly. For an id that LandscapeInfo.isNative
        // accepts, the image moves up by the whole diffY so its bottom edge meets the view's
        // bottom (-120 in the example); otherwise it is centered (-60).
        if (nativeLandscape) {
            val landscapeInfo = viewModel.landscapeItem.landscapeId
            if (LandscapeInfo.isNative(landscapeInfo)) {
                matrix.postTranslate(-1 * diffX / 2, -1 * diffY)
            } else {
                matrix.postTranslate(-1 * diffX / 2, -1 * diffY / 2)
            }
        } else {
            matrix.postTranslate(-1 * diffX / 2, -1 * diffY / 2)
        }
        coverView.scaleType = ImageView.ScaleType.MATRIX
        coverView.imageMatrix = matrix
    }

    private fun applyThumbnailImage(bitmap: Bitmap) {
        Log2.info("CoverFragment", "applyThumbnailBitmapWithTransformation")
        thumbnailCover.setImageBitmap(bitmap)
        // Uses the same cover-crop as applyCoverImage, but always measures against the display
        // width rather than the decor view.
        val windowWidth = resources.displayMetrics.widthPixels.toFloat()
        val bmWidth = bitmap.width.toFloat()
        var scale = windowWidth / bmWidth
        val windowHeight = (headerHeight - statusBarHeight).toFloat()
        val bmHeight = bitmap.height.toFloat()
        val heightScale = windowHeight / bmHeight
        if (heightScale > scale) scale = heightScale
        val matrix = Matrix()
        matrix.setScale(scale, scale)
        val scaledWidth = bmWidth * scale
        val scaledHeight = bmHeight * scale
        val diffX = scaledWidth - windowWidth
        val diffY = scaledHeight - windowHeight
        if (nativeLandscape) {
            val landscapeInfo = viewModel.landscapeItem.landscapeId
            if (LandscapeInfo.isNative(landscapeInfo)) {
                matrix.postTranslate(-1 * diffX / 2, -1 * diffY)
            } else {
                matrix.postTranslate(-1 * diffX / 2, -1 * diffY / 2)
            }
        } else {
            matrix.postTranslate(-1 * diffX / 2, -1 * diffY / 2)
        }
        thumbnailCover.scaleType = ImageView.ScaleType.MATRIX
        thumbnailCover.imageMatrix = matrix
    }

    private fun loadHighResCover(url: String) {
        // Runs on the main thread in lifecycleScope, so the job ends with the lifecycle and is
        // also cancelled through loadJob in onDestroy.
        loadJob = lifecycleScope.launch(AppCoroutineContext + Dispatchers.Main) {
            val bitmap = fetchBitmap(url)
            // On a cache hit the cover replaces the pending thumbnail: the thumbnail request is
            // cancelled and the cover appears without animation.
            if (bitmap != null) {
                viewModel.loading.value = false
                Picasso.get().cancelRequest(coverTarget)
                showCoverBitmap(bitmap, true)
                return@launch
            }
            // On a miss the loader fetches the photo unless it is busy; its result arrives through
            // bitmapSignal in onCreate, not here.
            if (loader.isLoading.value) {
                Log2.info("CoverFragment", "loadHighResCover: already loading")
                return@launch
            }
            loader.loadPhoto(viewModel.landscapeItem)
        }
    }

    private suspend fun fetchBitmap(url: String): Bitmap? {
        val netUrl = url.replace("assets://", "file:///android_asset/")
        return withContext(Dispatchers.IO) {
            Picasso.get()
                .load(netUrl)
                .networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE)
                .getBitmapOrNull()
        }
    }

    private fun showCoverBitmap(bitmap: Bitmap, firstTime: Boolean) {
        Log2.info("CoverFragment", "revealCoverWithBitmap: $bitmap")
        currentBitmap = bitmap
        applyCoverImage(bitmap)
        // On the first showing the cover becomes visible at once; otherwise AnimationHelper
        // reveals it.
        if (firstTime) {
            ViewUtils.setVisible(coverView, true)
        } else {
            AnimationHelper(coverView).show()
        }
    }

    fun setupViews(view: View) {
        viewModel.urlReady.addListener(visibilityListener)
        val thumbnailCover: ImageView = view.findViewById(ViewIds.landscapeThumbnailCover)
        this.thumbnailCover = thumbnailCover
        // Both image views share one FrameLayout params object: full width, and the header height
        // minus the status bar height.
        val coverHeight = headerHeight - statusBarHeight
        thumbnailCover.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, coverHeight)
        val coverView: ImageView = view.findViewById(ViewIds.landscapeCover)
        this.coverView = coverView
        coverView.layoutParams = thumbnailCover.layoutParams
        // The cover starts hidden and the thumbnail empty, so bitmapSignal's firstTime check finds
        // no BitmapDrawable until a thumbnail arrives.
        ViewUtils.setVisible(coverView, false)
        thumbnailCover.setImageDrawable(null)
        val args = requireArguments()
        viewModel.onViewCreated(ArgsBundle(BundleExtensions.toMap(args)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log2.info("CoverFragment", "onCreate")
        // Read here because setupViews and both apply methods size against it.
        headerHeight = resources.getDimensionPixelSize(DimenIds.headerHeight)
        // Scoped to the parent fragment, so that fragment shares this view model;
        // requireParentFragment throws if there is no parent.
        viewModel = ViewModelProvider(requireParentFragment())[CoverViewModel::class.java]
        viewModel.nativeLandscapeThumbnailUriFactory = CoverUrlBuilder.instance
        // Rewrites asset URLs as fetchBitmap does, cancels any earlier thumbnail request and marks
        // loading until coverTarget reports back.
        viewModel.onLoadThumbnail = { url ->
            val netUrl = url.replace("assets://", "file:///android_asset/")
            Picasso.get().cancelRequest(coverTarget)
            viewModel.loading.value = true
            Picasso.get().load(netUrl).into(coverTarget)
        }
        viewModel.onOpenUrl = CoverCacheClearer.instance
        viewModel.onLoadCover = { url -> loadHighResCover(url) }
        viewModel.onLoadCoverForItem = setOnLoadCoverForItem@{ item ->
            Log2.info("CoverFragment", "onLoadCoverForItem: $item")
            // While the loader is busy, a second request is dropped rather than queued.
            if (loader.isLoading.value) {
                Log2.info("CoverFragment", "onLoadCoverForItem: already loading")
                return@setOnLoadCoverForItem
            }
            loader.loadPhoto(item)
        }
        // Mirrors the loader's busy state into the view model.
        loader.isLoading.add<Boolean> { isLoading ->
            viewModel.setIsLoading(isLoading)
        }
        loader.bitmapSignal.add<Bitmap?> onChange@{ bitmap ->
            Log2.info("CoverFragment", "on cover loaded ok=${bitmap != null}")
            viewModel.loading.value = false
            // A failed load marks the URL as not ready and leaves the thumbnail in place.
            if (bitmap == null) {
                viewModel.urlReady.value = false
                return@onChange
            }
            Picasso.get().cancelRequest(coverTarget)
            // If the thumbnail already shows a bitmap, the cover is animated in over it; if not,
            // the cover is shown directly.
            val firstTime = thumbnailCover.drawable !is BitmapDrawable
            showCoverBitmap(bitmap, firstTime)
            viewModel.urlReady.value = true
        }
    }

    override fun onDestroy() {
        Log2.info("CoverFragment", "onDestroy")
        // Stops each source of callbacks set up in onCreate and setupViews before the fragment
        // goes away: the thumbnail request, the urlReady listener, the loader and the cache lookup
        // job.
        Picasso.get().cancelRequest(coverTarget)
        viewModel.urlReady.removeListener(visibilityListener)
        viewModel.onViewDestroyed()
        loader.dispose()
        loadJob?.cancel()
        loadJob = null
        super.onDestroy()
    }

    /**
     * Registered on urlReady in setupViews; it calls onCoverLoaded only when it receives true.
     */
    private val visibilityListener = rs.lib.mp.event.EventListeners.create { adapt: Boolean ->
        if (adapt) {
            viewModel.onCoverLoaded()
        }
    }

    private object CoverUrlBuilder {
        val instance: (String) -> String =  { "assets://landscape/cover/$it.jpg" }
    }

    private object CoverCacheClearer {
        /**
         * Passes the URL unchanged to AppBuildInfo.Flags.openUrl.
         */
        val instance: (String) -> Unit = { AppBuildInfo.Flags.openUrl(it) }
    }
}
