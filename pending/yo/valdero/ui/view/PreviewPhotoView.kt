package yo.valdero.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Insets
import android.graphics.LightingColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import geometry.fillMatrix
import geometry.fitMatrix
import app.log2.AppLogger
import math.MathUtils.toIntRoundedFloat
import app.resources2.ColorIds
import app.resources2.DimenIds
import app.resources2.IconIds

/**
 * Shows a photo with a draggable horizon line; the area below the line is tinted and a thumb is
 * drawn on it.
 */
class PreviewPhotoView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface HorizonLevelListener {
        fun onHorizonLevelChanged(level: Float, dragFinished: Boolean)
    }

    private lateinit var thumbDrawable: Drawable
    private var insets: Insets? = null

    var isInCropMode: Boolean = false

    private var photo: Bitmap? = null
    private lateinit var photoPaint: Paint
    /**
     * Stored in photo coordinates; -1 means no line is shown and touches are not handled.
     */
    private var horizonLevel: Float = -1f//NO_LINE
    private var horizonLevelListener: HorizonLevelListener? = null
    var isHorizonLevelChanged: Boolean = false

    private lateinit var fillAreaPaint: Paint

    var horizontalPadding = 0

    private var dragged = false
    var photoRect = RectF(0f, 0f, 0f, 0f)
        private set

    private var maxHorizonThreshold: Int = 0

    private var viewToPhoto = Matrix()
    var photoToView = Matrix()
        private set
    var previewChanged: (() -> Unit)? = null

    init {
        initResources()
    }

    private fun initResources() {
        fillAreaPaint = Paint().apply {
            style = Paint.Style.FILL
            color = ContextCompat.getColor(context, ColorIds.color07)
            xfermode = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
        }
        photoPaint = Paint().apply {
            isAntiAlias = true
        }
        // If the drawable is missing, thumbDrawable stays uninitialised and any later thumb access
        // throws.
        val d = ContextCompat.getDrawable(context, IconIds.icon29) ?: return
        thumbDrawable = d
        val spacing = context.resources.getDimensionPixelSize(DimenIds.dimen10)
        val shadowHeight = thumbDrawable.intrinsicHeight / 2
        // Keeps the thumb from being dragged above one spacing plus half its own height.
        maxHorizonThreshold = spacing + shadowHeight
    }

    private fun isTouchInInsets(event: MotionEvent): Boolean {
        val insets = this.insets ?: return false
        // Insets are only set on API 29+, where Insets exists; raw X is compared in screen pixels.
        return (Build.VERSION.SDK_INT >= 29
                && (toIntRoundedFloat(event.rawX) <= insets.left
                || toIntRoundedFloat(event.rawX) >= width - insets.right))
    }

    private fun reconfigure() {
        AppLogger.logInfo(TAG, "reconfigure")
        val photo = this.photo
        if (photo == null) {
            AppLogger.logInfo(TAG, "reconfigure: photo NOT set yet")
            return
        }
        photo ?: return
        photoToView = Matrix()
        // Landscape photos fill the view and may be cropped; portrait ones fit whole.
        if (photo.width > photo.height) {
            fillMatrix(
                photo.width, photo.height,
                Rect(0, 0, width, height),
                photoToView
            )
        } else {
            fitMatrix(
                photo.width, photo.height,
                Rect(0, 0, width, height),
                photoToView
            )
        }

        photoRect = RectF(0f, 0f, photo.width.toFloat(), photo.height.toFloat())
        photoToView.mapRect(photoRect)
        viewToPhoto = Matrix()
        // Inverse used to turn touch positions back into photo coordinates.
        photoToView.invert(viewToPhoto)
    }

    private fun getMaxHorizonPosition(): Float {
        // The line may never go above the larger of the photo top and the thumb threshold.
        return if (photoRect.top > maxHorizonThreshold) photoRect.top
        else maxHorizonThreshold.toFloat()
    }

    fun mapPhotoYToView(y: Float): Float {
        val photo = photo ?: return 0f
        // Uses the photo's centre column; only Y is read back.
        val point = floatArrayOf((photo.width / 2).toFloat(), y)
        photoToView.mapPoints(point)
        return point[1]
    }

    fun clearPhoto() {
        photo = null
    }

    fun getHorizonLevel(): Float {
        return horizonLevel
    }

    fun getPhoto(): Bitmap? {
        return photo
    }

    fun getThumbSize(): Int {
        return thumbDrawable.intrinsicHeight
    }

    fun getThumbVerticalPosition(): Float {
        return mapPhotoYToView(horizonLevel)
    }

    /**
     * Photo is drawn through photoToView; the tint and thumb are drawn in view coordinates.
     */
    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.TRANSPARENT)
        val p = photo ?: return
        canvas.save()
        canvas.concat(photoToView)
        canvas.drawBitmap(p, 0f, 0f, photoPaint)
        canvas.restore()
        if (horizonLevel != -1f/*NO_LINE*/) {
            val verticalPosition = getThumbVerticalPosition().toInt()
            canvas.drawRect(
                0f, verticalPosition.toFloat(),
                width.toFloat(), height.toFloat(), fillAreaPaint
            )
            val height = thumbDrawable.intrinsicHeight
            val width = thumbDrawable.intrinsicWidth
            val left = (this.width - width) / 2
            // Thumb is centred on the line, e.g. a 40 px thumb at Y 300 spans 280 to 320.
            val top = verticalPosition - height / 2
            val right = (this.width + width) / 2
            val bottom = verticalPosition + height / 2
            thumbDrawable.setBounds(left, top, right, bottom)
            thumbDrawable.draw(canvas)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        AppLogger.logInfo(TAG, "onSizeChanged: w=%d, h=%d", w, h)
        // Matrices depend on view size, so they are rebuilt before the listener and previewChanged
        // see the new layout.
        reconfigure()
        horizonLevelListener?.onHorizonLevelChanged(horizonLevel, false)
        previewChanged?.invoke()
        invalidate()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (horizonLevel == -1f/*NO_LINE*/) {
            return false
        }
        if (isTouchInInsets(event)) {
            return false //touches inside the side insets are ignored
        }
        // DOWN and MOVE both move the line, so a tap jumps it to the touch point.
        if (event.action == MotionEvent.ACTION_MOVE
            || event.action == MotionEvent.ACTION_DOWN) {
            dragged = true
            var y = event.y
            val max = getMaxHorizonPosition()
            // Anything at or above the top limit snaps to it; the lower clamps apply only below
            // it.
            if (max != -1f/*NO_LINE*/ && event.y <= max) {
                y = max
            } else if (event.y < 0) {
                y = 0f
            } else if (event.y >= height) {
                y = height.toFloat()
            }
            // Keeps the line on the photo even when the threshold is above the photo top.
            if (y < photoRect.top) {
                y = photoRect.top
            }
            val point = floatArrayOf(
                width / 2f, y
            )
            // Converted to photo space so the level survives a resize or re-layout.
            viewToPhoto.mapPoints(point)
            val value = point[1]
            if (value != horizonLevel) {
                if (!isHorizonLevelChanged) {
                    isHorizonLevelChanged = true
                }
            }
            setHorizonLevel(value)
            invalidate()
            return true
        } else if (event.action == MotionEvent.ACTION_UP) {
            AppLogger.logInfo(TAG, "onTouchEvent: myHorizonLevel=%f", horizonLevel)
            if (dragged) {
                // Same value, so this only redraws; the final notify below carries dragFinished
                // true.
                setHorizonLevel(horizonLevel)
                horizonLevelListener?.onHorizonLevelChanged(horizonLevel, true)
            }
            return true
        }
        // Other actions, such as CANCEL, are not consumed and leave dragged set.
        return false
    }

    fun setColorFilter(filter: LightingColorFilter) {
        photoPaint.colorFilter = filter
        invalidate()
    }

    fun setHorizonLevel(horizonLevel: Float) {
        val changed = horizonLevel != this.horizonLevel
        this.horizonLevel = horizonLevel
        if (changed) {
            horizonLevelListener?.onHorizonLevelChanged(horizonLevel, false)
        }
        invalidate()
    }

    fun setHorizonLevelListener(horizonLevelListener: HorizonLevelListener?) {
        this.horizonLevelListener = horizonLevelListener
    }

    fun setInsets(insets: Insets?) {
        this.insets = insets
    }

    fun setMaxHorizonThreshold(value: Int) {
        // The thumb's half height is added so its centre, not its edge, respects the limit.
        maxHorizonThreshold = value + thumbDrawable.intrinsicHeight / 2
        invalidate()
    }

    fun setPhoto(bitmap: Bitmap) {
        AppLogger.logInfo(TAG, "setPhoto: w=%d, h=%d", bitmap.width, bitmap.height)
        // Identity check; passing the same bitmap again recomputes layout without notifying
        // previewChanged.
        val photoChanged = this.photo !== bitmap
        this.photo = bitmap
        reconfigure()
        invalidate()
        // Before the first layout, onSizeChanged does the notification instead.
        if (photoChanged && width != 0) {
            previewChanged?.invoke()
        }
    }

    companion object {
        private const val TAG = "PreviewPhotoView"
    }
}
