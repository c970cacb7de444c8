/*
 * Binds the single "Random landscape" row, taking its item from the first entry of the category.
 * The photo and frame are sized to the measured height of a size view. A cropped square copy of a
 * bundled drawable is shown at once. Then a coroutine loads the real thumbnail through Picasso on
 * the IO dispatcher and swaps it in when it arrives. The square background is built once per
 * holder and cached in scaledBackground.
 */
package ui.landscape.holder

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.pritavan.CategoryViewItem
import app.pritavan.LandscapeItem
import app.thumbnail2.DimenIds
import app.thumbnail2.ViewIds
import app.thumbnail2.DimenIds as ThumbnailDimenIds
import app.thumbnail2.ViewIds as ThumbnailViewIds
import kotlinx.coroutines.Dispatchers
import dispatch.DispatcherFactory
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import i18n.localize
import menu.ItemHolder
import com.squareup.picasso.Picasso
import ui.promo.BitmapUtil
import transform.ThumbnailCrop
import yo.lib.mp.model.mp.R
import views.ViewUtils

class RandomLandscapeViewHolder(
    itemView: View,
    private val callback: RandomLandscapeCallback
) : ItemHolder(itemView) {
    private val context: Context = itemView.context
    private val properties: View = itemView.findViewById(ThumbnailViewIds.properties)

    private val title: TextView = itemView.findViewById(ViewIds.title)
    private val subtitle: TextView = itemView.findViewById(ViewIds.subtitle)
    private val shadow: View = itemView.findViewById(ThumbnailViewIds.premiumIcon)
    private val photoView: ImageView = itemView.findViewById(ViewIds.photo)

    /**
     * Cached square background; once built, it is reused by every later bind of this holder even
     * if the size changes.
     */
    private var scaledBackground: Drawable? = null

    override val viewType: Int
        get() {
            return 5
        }

    override fun bindItem(i: Int, categoryViewItem: CategoryViewItem) {
        // The category is expected to hold a LandscapeItem at index 0; an empty list or another
        // type throws here.
        val landscapeItem = categoryViewItem.items[0] as LandscapeItem
        val sizeView = itemView.findViewById<View>(ThumbnailViewIds.sizeView)

        ViewUtils.setVisible(properties, landscapeItem.isSelected)

        val frameView = itemView.findViewById<View>(ThumbnailViewIds.frame)
        frameView.isSelected = landscapeItem.isSelected

        itemView.findViewById<View>(ThumbnailViewIds.selectionFrame).isSelected = landscapeItem.isSelected

        itemView.setOnClickListener {
            callback.onItemClick(layoutPosition, landscapeItem)
        }

        title.text = localize("Random landscape")
        subtitle.text = localize("New landscape every day")
        shadow.visibility = if (categoryViewItem.isNew) View.VISIBLE else View.GONE

        // The dimension value is overwritten at once: measuring with 0,0 (UNSPECIFIED) makes size
        // the height the size view wants for its own content.
        var size = itemView.resources.getDimensionPixelSize(ThumbnailDimenIds.thumbnailSize)
        sizeView.measure(0, 0)
        size = sizeView.measuredHeight

        val lp = photoView.layoutParams
        lp.height = size
        lp.width = size
        photoView.layoutParams = lp

        // The frame gets fresh FrameLayout params at the same square size, so it matches the photo
        // exactly.
        frameView.setLayoutParams(FrameLayout.LayoutParams(size, size))

        val photoLandscape = createScaledBackground(size)

        val coroutineContext = DispatcherFactory.instance.wrap(Dispatchers.Main)
        val scope = CoroutineScope(coroutineContext)
        val resources = contextResources()
        val thumbSize = resources.getDimensionPixelSize(DimenIds.thumbnailCropSize)

        // The local background shows straight away, and the downloaded bitmap replaces it only if
        // loading returned non-null; on failure the background stays.
        scope.launch {
            photoView.setImageDrawable(photoLandscape)

            val coroutineDispatcher = Dispatchers.IO

            // Picasso's blocking load runs on the Dispatchers.IO dispatcher; the result is applied back
            // in the scope's context.
            val bitmap = withContext(coroutineDispatcher) {
                // The crop runs with thumbnailCropSize anchored on the left, and centerCrop with
                // resize then fits the result to the same square as the view.
                val requestCreator = Picasso.get().load(landscapeItem.thumbnailUrl)
                    .transform(ThumbnailCrop(thumbSize, 0, ThumbnailCrop.Side.LEFT))
                    .centerCrop()
                BitmapUtil.getBitmap(requestCreator.resize(size, size))
            }

            if (bitmap != null) {
                photoView.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * Scales the bundled drawable to height i and cuts a centered i-by-i square; e.g. 800x600 raw
     * with i=300 gives ratio 0.5 and a 400x300 bitmap, and since 800 > 300 the crop starts at
     * x=(400-300)/2=50.
     */
    private fun createScaledBackground(i: Int): Drawable {
        if (scaledBackground == null) {
            val context = itemView.context
            val bdRaw = ContextCompat.getDrawable(context, R.drawable.new_york_no_ads)
            val rawBd = bdRaw as BitmapDrawable
            val rawBitmap = rawBd.bitmap
            val scaledHeight = i
            val ratio = scaledHeight.toFloat() / rawBitmap.height.toFloat()
            val scaledWidth = (rawBitmap.width * ratio).roundToInt()
            var scaledBitmap = Bitmap.createScaledBitmap(rawBitmap, scaledWidth, scaledHeight, true)
            val croppedBitmap = if (rawBitmap.width > scaledHeight) {
                Bitmap.createBitmap(scaledBitmap, (scaledBitmap.width - scaledHeight) / 2, 0, scaledHeight, scaledHeight)
            } else {
                Bitmap.createBitmap(scaledBitmap, 0, (scaledBitmap.height - scaledHeight) / 2, scaledHeight, scaledHeight)
            }
            // The intermediate scaled bitmap is recycled once the square crop is taken, leaving
            // only the cropped bitmap inside the cached drawable.
            scaledBitmap.recycle()
            scaledBitmap = croppedBitmap
            scaledBackground = BitmapDrawable(contextResources(), scaledBitmap)
        }
        return scaledBackground ?: error("Required value was null.")
    }

    private fun contextResources(): Resources {
        val resources = context.resources
        return resources
    }
}
