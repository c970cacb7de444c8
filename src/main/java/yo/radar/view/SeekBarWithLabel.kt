/*
 * Wraps a SeekBar in a vertical layout and draws a floating text label above the thumb naming the
 * current step. setValues supplies the steps: each LabeledToggle index is a progress value, its
 * label is what the label view shows, and its stamp and opacity back the conversions between times
 * and fractions. Changes reported by the seek bar arrive in onProgressChanged, which rebuilds the
 * label view and forwards the change to extSeekBarChangeListener. The axis getters combine the
 * seek bar's padding and margins and are shared by label placement and xToProgress.
 */
package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import android.widget.TextView
import androidx.core.view.MarginLayoutParamsCompat
import androidx.core.view.ViewCompat
import model.LabeledToggle
import app.resources2.ColorIds
import app.resources2.IconIds
import app.resources2.MenuIds
import app.thumbnail2.ViewIds
import app.android.DimenUtils
import app.android.DrawableUtils
import kotlin.math.min

/**
 * Seek bar with a floating label representing the progress value
 */
class SeekBarWithLabel(
    context: Context,
    attrs: AttributeSet?
)
    : LinearLayout(context, attrs), OnSeekBarChangeListener {

    private var labelText: String? = null
    private var labelView: TextView? = null
    private var labelValues: List<LabeledToggle> = emptyList()
    val seekBar: SeekBar
        get() = findViewById(ViewIds.seek_bar)
    // external listener
    var extSeekBarChangeListener: OnSeekBarChangeListener? = null
    /**
     * Set to false by onStartTrackingTouch and back to true by onStopTrackingTouch; updateLabel
     * makes the label invisible while it is false.
     */
    private var trackingTouch = true

    private val myBadgeSection: ViewGroup
        get() = findViewById(ViewIds.my_badge_section)

    init {
        init(context)
    }

    /**
     * startTracking and stopTracking let code run the same callbacks as a drag, hiding or showing
     * the label and notifying the external listener.
     */
    fun startTracking() {
        onStartTrackingTouch(seekBar)
    }

    fun stopTracking() {
        onStopTrackingTouch(seekBar)
    }

    protected fun setLabelProgress(text: String?, progress: Int) {
        labelText = text
        seekBar.setProgress(progress)
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

        // skip updates while the seek bar has no width
        if (seekBar.getWidth() == 0) return

        labelText = formatLabel(progress)
        updateLabel(progress)
        // notify the external listener about the progress change
        post {
            // Posting runs the external callback on a later pass of the view's message queue
            // instead of inside the seek bar's own callback.
            if (extSeekBarChangeListener != null)
                extSeekBarChangeListener!!.onProgressChanged(seekBar, progress, fromUser)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        trackingTouch = false

        if (extSeekBarChangeListener != null)
            extSeekBarChangeListener!!.onStartTrackingTouch(seekBar)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        trackingTouch = true
        if (labelView != null)
            labelView!!.visibility = View.VISIBLE

        if (extSeekBarChangeListener != null)
            extSeekBarChangeListener!!.onStopTrackingTouch(seekBar)
    }

    /**
     * Initialize UI
     * @param context context
     */
    private fun init(context: Context) {
        orientation = VERTICAL

        LayoutInflater.from(context).inflate(MenuIds.seek_bar_with_label, this, true)

        seekBar.setOnSeekBarChangeListener(this)

        // set up label section
        labelView = findViewById(ViewIds.label)
        // The badge section stays hidden until the first updateLabel shows it.
        myBadgeSection.visibility = View.GONE

        // set the right thumb
        val tinted = DrawableUtils.getTintedDrawableFromColorRes(getContext(), IconIds.ic_thumb, ColorIds.thumb_tint)
        seekBar.setThumb(tinted)
    }

    private fun updateLabel(progress: Int) {
        // The label is rebuilt on every update: the old view is removed, and a freshly inflated
        // one is measured, positioned and added.
        myBadgeSection.removeAllViews()

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val label = inflater.inflate(MenuIds.seek_bar_label, myBadgeSection, false) as TextView

        val left = axisStart
        val width = axisWidth
        val distFromLeft = progressToAxisOffset(progress)

        label.text = labelText

        label.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val labelWidth = label.measuredWidth
        val labelOffset = labelWidth / 2

        // Centers the label on the thumb by subtracting half its width; the two ends use the exact
        // axis start and end. For example, with axisStart 40, axisWidth 400, max 10 and progress
        // 3, the thumb offset is 120, and a 60 px label passes the parts 40, 120 and -30 to
        // DimenUtils.sumInts together with the layout direction.
        val distLabel = when (progress) {
            0 -> DimenUtils.sumInts(DimenUtils.isRtl(this), left, -labelOffset)
            seekBar.max -> DimenUtils.sumInts(DimenUtils.isRtl(this), left, width, -labelOffset)
            else -> DimenUtils.sumInts(DimenUtils.isRtl(this), left, distFromLeft, -labelOffset)
        }

        label.translationX = distLabel.toFloat()

        // hide the label while the thumb is being dragged
        label.visibility = if (!trackingTouch) View.INVISIBLE else View.VISIBLE

        myBadgeSection.addView(label)
        myBadgeSection.visibility = View.VISIBLE
        labelView = label
        invalidate()
    }

    val labelForProgress: String
        get() = formatLabel(seekBar.progress)

    /**
     * Progress offset from the seek bar's left side (in pixels)
     * @param progress the progress position
     * @return the offset of the thumb center in pixels
     */
    private fun progressToAxisOffset(progress: Int): Int {
        val relativeProgress = progress.toFloat() / seekBar.max
        return (relativeProgress * axisWidth).toInt()
    }

    /**
     * Convert an offset along the axis into progress
     * @param x the offset in pixels from the axis start
     * @return the progress, not above the seek bar maximum
     */
    fun xToProgress(x: Float): Int {
        // With axisWidth 400 and max 10, each step is 40 px, so x=130 gives 3.25 and returns 3,
        // while x=500 is capped at 10; the result is truncated, not rounded.
        val stepSize = axisWidth.toFloat() / seekBar.max
        val stepValue = x / stepSize
        return min(seekBar.max.toFloat(), stepValue).toInt()
    }

    private fun formatLabel(progress: Int): String {
        // Progress values beyond the supplied list fall back to the number itself.
        return if (progress < labelValues.size)
            labelValues[progress].label
        else
            progress.toString()
    }

    /**
     * Start side of the axis
     * @return the position depending RTL or LTR layout
     */
    val axisStart: Int
        get() {
            // Start padding plus start margin, which updateAxisMargins sets to half the widest
            // label.
            val margins = seekBar.layoutParams
            val left = ViewCompat.getPaddingStart(seekBar)
            return if (margins is ViewGroup.MarginLayoutParams)
                left + MarginLayoutParamsCompat.getMarginStart(margins)
            else
                left
        }

    /**
     * End side of the axis
     * @return the position depending RTL or LTR layout
     */
    val axisEnd: Int
        get() {
            val margins = seekBar.layoutParams
            val right = ViewCompat.getPaddingEnd(seekBar)
            return if (margins is ViewGroup.MarginLayoutParams)
                right + MarginLayoutParamsCompat.getMarginEnd(margins)
            else
                right
        }

    /**
     * Get the axis width
     */
    val axisWidth: Int
        get() = seekBar.width - (ViewCompat.getPaddingStart(seekBar) + ViewCompat.getPaddingEnd(seekBar))

    var max: Int
        get() = seekBar.max
        set(max) {
            seekBar.max = max
        }

    var progress: Int
        get() = seekBar.progress
        set(progress) {
            // SeekBar.setProgress does not call onProgressChanged for an unchanged value, so in
            // that case the label is redrawn here directly.
            val label = formatLabel(progress)
            val progr = seekBar.progress
            setLabelProgress(label, progress)
            if (progr == progress)
                updateLabel(progress)
        }

    /**
     * Finds the first pair of neighbouring values whose stamps enclose time and interpolates
     * linearly between their opacities: with stamps 1000 and 2000 and opacities 0.2 and 0.4, time
     * 1500 maps to 0.3. An empty list, or a time outside all stamps, gives 0.
     */
    fun timeToFraction(time: Long): Float {
        if (labelValues.isEmpty()) return 0f
        val last = labelValues.size - 1
        for (i in 0..<last) {
            val from = labelValues[i]
            val to = labelValues[i + 1]
            if (time >= from.stamp && time <= to.stamp) {
                val timeInt = (time - from.stamp).toFloat()
                val intervalLen = (to.stamp - from.stamp).toFloat()
                val intervalOpacity = to.opacity - from.opacity
                return from.opacity + (timeInt / intervalLen * intervalOpacity)
            }
        }
        return 0f
    }

    /**
     * Inverse of timeToFraction, with the position inside the pair rounded to whole hundredths:
     * with the same pair, 0.3 gives 50, and so 1000 + 1000 * 50 / 100 = 1500. Returns -1 when the
     * list is empty or no pair encloses the fraction.
     */
    fun fractionToTime(fract: Float): Long {
        if (labelValues.isEmpty()) return -1L
        val last = labelValues.size - 1
        for (i in 0..<last) {
            val from = labelValues[i]
            val to = labelValues[i + 1]
            if (fract >= from.opacity && fract <= to.opacity) {
                val opInc = to.opacity - from.opacity
                val rawTime = Math.round((fract - from.opacity) / opInc * 100f)
                val timeStep = to.stamp - from.stamp
                return from.stamp + timeStep * rawTime / 100L
            }
        }
        return -1L
    }

    fun setValues(values: List<LabeledToggle>) {
        labelValues = values
        // Steps are indexed from 0, so n values give a maximum of n - 1.
        seekBar.max = labelValues.size - 1
        updateAxisMargins()
        invalidate()
    }

    /**
     * Update the axis margins to center the seek bar in range based on the label's width
     */
    private fun updateAxisMargins() {
        if (labelValues.isEmpty()) return

        // update axis to minimize overlaping
        var maxWidth = 0

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val label = inflater.inflate(MenuIds.seek_bar_label, this, false) as TextView

        for (i in labelValues.indices) {
            label.text = labelValues[i].label
            label.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            maxWidth = Math.max(maxWidth, label.measuredWidth)
        }

        // Padding plus margin is made equal to half the widest label, so a label centered on
        // either axis end has room beside it; for example, a widest label of 80 px and a padding
        // of 16 give a margin of 24.
        val pad = maxWidth / 2

        val margins = seekBar.layoutParams
        if (margins is ViewGroup.MarginLayoutParams) {
            val left = ViewCompat.getPaddingStart(seekBar)
            val right = ViewCompat.getPaddingEnd(seekBar)
            MarginLayoutParamsCompat.setMarginStart(margins, pad - left)
            MarginLayoutParamsCompat.setMarginEnd(margins, pad - right)

            seekBar.layoutParams = margins
        }
        postInvalidate()
    }

    companion object
}
