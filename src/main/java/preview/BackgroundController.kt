package preview

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import rs.lib.mp.pixi.Point2
import util.DisplaySize
import yo.valdero.core.editor.LayersCoordinator

/**
 * The screen preview layer of the photo crop editor: a screen-shaped area inside the editor's
 * frame, showing how the photo will sit under the app's HUD. The area takes the HUD image's
 * proportions (else the device screen's, for the given orientation), fits the frame, is centred
 * horizontally and stands on the frame's bottom, where the photo's horizon pivot is placed. The
 * HUD image is drawn over it and the frame outside it is dimmed.
 */
class BackgroundController(
    context: Context,
    private val layers: LayersCoordinator,
    orientation: Int,
    private var hud: Bitmap?,
    private val viewRect: Rect,
) {
    private val previewRect = Rect()
    private val shadePaint = Paint().apply {
        style = Paint.Style.FILL
        color = SHADE_COLOR
    }
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    init {
        val frame = layers.getFrameRect()
        val hud = hud
        // Width over height of the preview area.
        val ratio = if (hud != null && hud.height > 0) {
            hud.width.toFloat() / hud.height
        } else {
            val screen = DisplaySize.getScreenSize(context)
            val shortSide = minOf(screen[0], screen[1]).toFloat()
            val longSide = maxOf(screen[0], screen[1]).toFloat()
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) longSide / shortSide else shortSide / longSide
        }
        var w = frame.width().toFloat()
        var h = w / ratio
        if (h > frame.height()) {
            h = frame.height().toFloat()
            w = h * ratio
        }
        val left = frame.left + ((frame.width() - w) / 2f).toInt()
        previewRect.set(left, frame.bottom - h.toInt(), left + w.toInt(), frame.bottom)
    }

    /**
     * The preview area's size in view pixels, a new point on every call (callers change it).
     */
    fun getSize(): Point2 = Point2(previewRect.width().toFloat(), previewRect.height().toFloat())

    /**
     * The preview area in view coordinates.
     */
    fun getPreviewRect(): Rect = Rect(previewRect)

    fun draw(canvas: Canvas) {
        // The frame around the preview area is dimmed: above, left and right of it.
        val r = previewRect
        canvas.drawRect(viewRect.left.toFloat(), viewRect.top.toFloat(), viewRect.right.toFloat(), r.top.toFloat(), shadePaint)
        canvas.drawRect(viewRect.left.toFloat(), r.top.toFloat(), r.left.toFloat(), r.bottom.toFloat(), shadePaint)
        canvas.drawRect(r.right.toFloat(), r.top.toFloat(), viewRect.right.toFloat(), r.bottom.toFloat(), shadePaint)
        val hud = hud ?: return
        if (hud.isRecycled) return
        canvas.drawBitmap(hud, null, r, bitmapPaint)
    }

    /**
     * Drops the HUD image; the layer draws only the shade afterwards.
     */
    fun release() {
        hud = null
    }

    companion object {
        private const val SHADE_COLOR = 0x99000000.toInt()
    }
}
