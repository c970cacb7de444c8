/*
 * Hosts a timeline seek bar for radar frames, with a strip of tappable time labels above it, a
 * weather cells bar, two spinners and two retry buttons, and setState decides which of them show.
 * setValues stores the frames and flags a rebuild. The next onLayout runs buildLabels, which
 * places start, selected and end labels, fills the gaps with rounded intermediate times, caches
 * their pixel bounds and redraws. Progress can change by dragging, by tapping a label or through
 * onTouchSeek. Each change rebuilds a floating label for the current frame, and fixed labels that
 * would collide with it are hidden. Seek events go on to progressChangeListener, and retry clicks
 * dispatch retryEvent or weatherRetryEvent.
 */
package yo.radar.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import clockwidget.ClockTextSizeCalculator
import app.core.DebugFlags
import app.android.DimenUtils
import i18n.Strings
import app.log3.AppLog
import model.LabeledToggle
import app.resources2.ColorIds
import app.resources2.DimenIds
import app.resources2.MenuIds
import rs.lib.mp.event.EventDispatcher2
import app.telemetry.CrashReporting
import app.time.TimeFormatHolder
import app.time.TimeUtils
import app.image.Checks
import viewutil.ProgressBarUtils
import views.ViewUtils
import yo.app.R
import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Serves as its own listener for the inner seek bar, whose events it forwards, and for clicks on
 * the timeline labels.
 */
class TimeLineSeekBar : FrameLayout, SeekBar.OnSeekBarChangeListener, View.OnClickListener {
  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
  /**
   * The layout must be inflated into this view first, because every child getter below resolves
   * its view by id on each access.
   */
  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
    val inflater = LayoutInflater.from(context)
    inflater.inflate(R.layout.view_time_line_seekbar, this, true)

    myRetryButton.text = Strings.translate("Retry")
    myRetryButton.setOnClickListener { v ->
      Checks.assertTrue(state == SeekBarState.ERROR, "Invalid state")
      // Disabled at once so a second tap cannot dispatch again; setState re-enables the button.
      myRetryButton.isEnabled = false
      retryEvent.dispatch()
    }

    val accentColor = ColorIds.color06
    ProgressBarUtils.setColor(myProgressBar, accentColor)

    seekBarWithLabel.extSeekBarChangeListener = this
    // Added invisible, so the mark takes part in layout without being drawn.
    val timeMark = inflater.inflate(MenuIds.menu20, this, false) as TextView
    timeMark.text = "00:00"
    timeMark.visibility = INVISIBLE
    myTimeLine.addView(timeMark)

    // Gives the cells bar the seek bar's horizontal padding so its cells line up with the seek bar
    // axis.
    weatherCellsBar.setPadding(seekBarWithLabel.paddingLeft, 0, seekBarWithLabel.paddingRight, 0)
    ProgressBarUtils.setColor(myWeatherCellsBarProgress, accentColor)
    myWeatherCellsBarProgress.visibility = GONE

    myWeatherRetryButton.text = Strings.translate("Retry")
    myWeatherRetryButton.setOnClickListener { v ->
      Checks.assertTrue(state == SeekBarState.ERROR_LOADING_WEATHER, "Invalid state")
      myWeatherRetryButton.isEnabled = false
      weatherRetryEvent.dispatch()
    }

    // These two views are only measured, in computeLabelBounds and buildLabels, and are never
    // added to the timeline.
    labelView = inflater.inflate(MenuIds.menu20, this, false) as TextView
    selectedLabelView = inflater.inflate(MenuIds.menu19, this, false) as TextView

    // Starts with the spinner showing until the caller moves to another state.
    setState(SeekBarState.LOADING)
  }

  interface ProgressListener {
    fun onStartTracking(seekBar: SeekBar?)
    fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean)
    fun onStopTrackingTouch(seekBar: SeekBar)
  }

  enum class SeekBarState {
    /**
     * Timeline is loading
     */
    LOADING,

    /**
     * Error while loading timeline
     */
    ERROR,

    /**
     * Timeline is shown. Weather is loading.
     */
    LOADING_WEATHER,

    /**
     * Error while loading weather info for location over the time period denoted by the values list.
     */
    ERROR_LOADING_WEATHER,

    /**
     * Timeline and weather are loaded.
     */
    LOADED
  }

  /** Event dispatched, when user clicks on retry button */
  @JvmField
  var retryEvent = EventDispatcher2()

  /** Event dispatched, when weather panel retry button is clicked */
  @JvmField
  var weatherRetryEvent = EventDispatcher2()
  /**
   * Passed to TimeUtils.applyOffset for every label stamp, so set it before a layout pass builds
   * the labels.
   */
  @JvmField
  var offset = 0f
  var progressChangeListener: ProgressListener? = null

  val seekBarWithLabel: SeekBarWithLabel
    get() = findViewById<View>(R.id.seek_bar) as SeekBarWithLabel

  internal val weatherCellsBar: WeatherCellsBar
    get() = findViewById<View>(R.id.icons) as WeatherCellsBar


  private val myProgressBar: ProgressBar
    get() = findViewById<View>(R.id.progress_bar) as ProgressBar

  private val myRetryButton: Button
    get() {
      return findViewById<View>(R.id.retry) as Button
    }

  private val myTimeLine: ViewGroup
    get() {
      return findViewById<View>(R.id.time_line) as ViewGroup
    }

  private val myWeatherCellsBarProgress: ProgressBar
    get() = findViewById<View>(R.id.weather_progress_bar) as ProgressBar

  private val myWeatherRetryButton: Button
    get() {
      return findViewById<View>(R.id.weather_retry) as Button
    }
  /**
   * Stays null until the constructor's setState call.
   */
  private var state: SeekBarState? = null
  private var values: List<LabeledToggle> = emptyList()
  /**
   * Kept parallel with positions: positions[i] holds the bounds of labels[i], and buildLabels
   * replaces both together.
   */
  private var labels: List<TimeMark> = emptyList()
  private var positions: List<LabelBounds> = emptyList()
  /**
   * A value of 1 rounds the text of intermediate labels to the nearest hour; any other value moves
   * the label up to the next half or full hour.
   */
  var roundingMode = 1
  /**
   * Set by setValues and consumed by onLayout, so labels are built only once widths are known.
   */
  private var needsLayout = false
  private var labelView: TextView? = null
  private var selectedLabelView: TextView? = null
  /**
   * The index of the first enabled value; no floating label is drawn there because a fixed label
   * already marks it.
   */
  private var selectedIndex = 0
  private var currentLabel: TimeMark? = null
  private var highlightIndex = 0

  /**
   * The position is a fraction along the axis, 0 at the start and 1 at the end.
   */
  private class TimeMark {
    val text: String
    val value: LabeledToggle?
    val highlighted = false

    // position relative to the timeline
    val position: Float
    private val time: Long

    constructor(position: Float, text: String, value: LabeledToggle?, time: Long) {
      this.position = position
      this.text = text
      this.time = time
      this.value = value
    }

    constructor(position: Float, text: String, time: Long) : this(position, text, null, time)
  }

  /**
   * Pixel span of a label along the timeline; gravity holds the layout resource inflated for it.
   */
  private class LabelBounds {
    var start = 0f
    var end = 0f
    var gravity = 0
  }

  fun setProgress(progress: Int) {
    // Negative values are rejected; posting defers the assignment until the seek bar's message
    // queue runs.
    if (progress < 0) throw RuntimeException("Invalid progress value $progress")

    seekBarWithLabel.post { setSeekBarProgress(progress) }
  }

  private fun setSeekBarProgress(progress: Int) {
    seekBarWithLabel.progress = progress
  }

  fun setMax(max: Int) {
    seekBarWithLabel.max = max
  }

  fun setValues(values: List<LabeledToggle>) {
    seekBarWithLabel.setValues(values)
    this.values = values
    needsLayout = true
    // Labels are not built here; requestLayout makes onLayout call buildLabels once sizes are
    // known.
    requestLayout()
  }

  /**
   * Every view is first reset to hidden, and only the target state's views are then shown. For
   * example, LOADING_WEATHER shows the seek bar, timeline and weather spinner, while the cells bar
   * stays invisible and keeps its space.
   */
  fun setState(state: SeekBarState) {
    AppLog.log("YoRadar::TimeLineSeekBar", "setState: %s", state)
    myProgressBar.visibility = INVISIBLE
    seekBarWithLabel.visibility = INVISIBLE
    myTimeLine.visibility = INVISIBLE
    weatherCellsBar.visibility = INVISIBLE
    myWeatherCellsBarProgress.visibility = GONE
    myRetryButton.isEnabled = true
    myRetryButton.visibility = GONE
    myWeatherRetryButton.isEnabled = true
    myWeatherRetryButton.visibility = GONE
    when (state) {
      SeekBarState.LOADING -> {
        myProgressBar.visibility = VISIBLE
        weatherCellsBar.showPlaceholder()
      }
      SeekBarState.ERROR -> {
        myRetryButton.visibility = VISIBLE
      }
      else -> {
        myProgressBar.visibility = GONE
        seekBarWithLabel.visibility = VISIBLE
        myTimeLine.visibility = VISIBLE
        ViewUtils.setVisibleOrInvisible(weatherCellsBar, state == SeekBarState.LOADED)
        if (state == SeekBarState.ERROR_LOADING_WEATHER) {
          // Fits the retry text to a third of the cells bar height, which reads as 0 until the bar
          // has been laid out.
          val calculator = ClockTextSizeCalculator(context)
          val layoutParams =
            calculator.calculate(0, weatherCellsBar.height / 3, myWeatherRetryButton.text.toString(), 0)
          // stretch the retry button vertically to use all available room
          val buttonParams = myWeatherRetryButton.layoutParams
          buttonParams.height = weatherCellsBar.height
          myWeatherRetryButton.layoutParams = buttonParams
          myWeatherRetryButton.setTextSize(0, layoutParams.textSize.toFloat())
          myWeatherRetryButton.includeFontPadding = false
        }
        if (state != SeekBarState.LOADED) {
          weatherCellsBar.showPlaceholder()
        }
        ViewUtils.setVisibleOrGone(myWeatherRetryButton, state == SeekBarState.ERROR_LOADING_WEATHER)
        ViewUtils.setVisibleOrGone(myWeatherCellsBarProgress, state == SeekBarState.LOADING_WEATHER)
      }
    }
    this.state = state
  }

  fun onTouchSeek(e: MotionEvent) {
    val location = IntArray(2)
    seekBarWithLabel.seekBar.getLocationOnScreen(location)
    // Touches left of the padded start clamp to 0, or to the full axis width in RTL. Touches past
    // axisWidth clamp to axisWidth, or to 0 in RTL. Otherwise the distance is measured from the
    // bar's left edge, or from its right edge in RTL, where the negative result is made positive
    // by abs. Example: an LTR bar at screen x 100 touched at 250 gives pos 150.
    var pos = 0
    if (e.rawX <= location[0] + seekBarWithLabel.seekBar.paddingLeft) {
      if (DimenUtils.isRtl(this)) pos = seekBarWithLabel.axisWidth
    } else if (e.rawX >= location[0] + seekBarWithLabel.axisWidth) {
      if (!DimenUtils.isRtl(this)) pos = seekBarWithLabel.axisWidth
    } else {
      if (DimenUtils.isRtl(this)) location[0] += seekBarWithLabel.seekBar.width
      pos = Math.round(e.rawX) - location[0]
    }
    val progress = seekBarWithLabel.xToProgress(abs(pos).toFloat())
    seekBarWithLabel.progress = progress
    // Reported as a user change, just like a drag.
    progressChangeListener?.onProgressChanged(seekBarWithLabel.seekBar, progress, true)
  }

  val hasValues: Boolean
    get() = values.isNotEmpty()

  /**
   * Return true, if the given touch event is performed on the retry button
   */
  fun isTouchOnWeatherRetry(ev: MotionEvent): Boolean {
    if (!ViewUtils.isVisible(myWeatherRetryButton)) return false
    val rcRetry = Rect()
    // getGlobalVisibleRect returns false when no part of the button is on screen.
    return if (!myWeatherRetryButton.getGlobalVisibleRect(rcRetry)) false else rcRetry.contains(ev.rawX.toInt(), ev.rawY.toInt())
  }

  override fun onDetachedFromWindow() {
    // Drops all handlers so listeners registered by the host do not stay attached after detach.
    retryEvent.removeAll()
    weatherRetryEvent.removeAll()
    super.onDetachedFromWindow()
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    if (!needsLayout && myTimeLine.childCount == 0) return
    // Labels are rebuilt once per setValues call; later layout passes keep the existing ones.
    if (needsLayout) {
      buildLabels()
      needsLayout = false
    }
  }

  fun startAnimation() {
    seekBarWithLabel.startTracking()
  }

  fun stopAnimation() {
    seekBarWithLabel.stopTracking()
  }

  override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
    // The floating label is updated before the listener hears of the change.
    updateCurrentLabel(progress)
    progressChangeListener?.onProgressChanged(seekBar, progress, fromUser)
  }

  override fun onStartTrackingTouch(seekBar: SeekBar) {
    AppLog.log("YoRadar::TimeLineSeekBar", "onStartTrackingTouch: progress=%d", seekBar.progress)
    progressChangeListener?.onStartTracking(seekBar)
  }

  override fun onStopTrackingTouch(seekBar: SeekBar) {
    AppLog.log("YoRadar::TimeLineSeekBar", "onStopTrackingTouch: progress=%d", seekBar.progress)
    progressChangeListener?.onStopTrackingTouch(seekBar)
  }

  override fun onClick(v: View) {
    if (v is TextView) {
      // The tag is the index into labels, set in redrawTimeLine.
      val timeIndex = v.getTag() as Int // will throw if tag is not set
      // The progress comes from the label's horizontal centre. It is reported as a user change
      // followed by a stop-tracking call, just like a finished drag.
      val x = v.x.toInt() + v.width / 2
      val progress = seekBarWithLabel.xToProgress(x.toFloat())
      AppLog.log("YoRadar::TimeLineSeekBar", "onClick: picked progress %d for timeline position %d",
        progress, timeIndex)
      seekBarWithLabel.progress = progress
      progressChangeListener?.onProgressChanged(seekBarWithLabel.seekBar, progress, true)
      progressChangeListener?.onStopTrackingTouch(seekBarWithLabel.seekBar)
    }
  }

  private fun updateCurrentLabel(progress: Int) {
    if (values.isEmpty()) {
      // something went wrong, but we must redraw anyways
      CrashReporting.logException(IllegalStateException("myValues are empty, while reflecting the progress"))
    }
    // With 10 values, progress 0, 9 or selectedIndex gets no floating label. Otherwise the
    // position is progress / (size - 1); for example, progress 3 gives 0.333.
    if (progress == 0 || progress == values.size - 1 || progress == selectedIndex) {
      currentLabel = null
    } else {
      val value = values[progress]
      val position = progress.toFloat() / (values.size - 1)
      // The text comes from the seek bar's own label for the current progress, not from
      // formatTime.
      val timeLabel = seekBarWithLabel.labelForProgress
      val localTime = TimeUtils.applyOffset(value.stamp, offset)
      currentLabel = TimeMark(position, timeLabel, value, localTime)
    }
    redrawTimeLine()
  }

  private fun overlaps(a: LabelBounds, b: LabelBounds, safeSpace: Int): Boolean {
    // Both spans are widened by safeSpace, and the comparison is mirrored for RTL. LTR example: a
    // = [100,160], b = [170,230], safeSpace 12 gives 172 ≥ 170 and 88 ≤ 230, so they overlap.
    return if (DimenUtils.isRtl(this)) {
      !(a.start + safeSpace < b.end
        || a.end - safeSpace > b.start)
    } else {
      !(a.end + safeSpace < b.start
        || a.start - safeSpace > b.end)
    }
  }

  private fun redrawTimeLine() {
    // All label views are rebuilt on each call, with the floating label added first. Nothing is
    // drawn until buildLabels has filled positions.
    myTimeLine.removeAllViews()
    if (positions.isEmpty()) return

    val inflater = LayoutInflater.from(context)
    var currentBounds: LabelBounds? = null
    if (currentLabel != null) {
      currentBounds = computeLabelBounds(currentLabel!!)
      val label = inflater.inflate(MenuIds.menu20, this, false) as TextView
      label.text = currentLabel!!.text
      label.translationX = currentBounds.start
      if (DebugFlags.isDebug) {
        label.setBackgroundColor(0x55FF0000)
      }
      myTimeLine.addView(label)
    }

    // safe distance between current marker and other time mark
    val safeDistance = context.resources.getDimensionPixelSize(DimenIds.dimen02)
    for (i in positions.indices) {
      val p = positions[i]
      // A fixed label that collides with the floating one is skipped for this redraw only.
      if (currentBounds != null && overlaps(currentBounds, p, safeDistance)) continue
      // gravity is used directly as the layout resource for the label.
      val label = inflater.inflate(p.gravity, this, false) as TextView
      label.text = labels[i].text
      label.tag = i
      label.setOnClickListener(this)
      label.translationX = p.start
      myTimeLine.addView(label)
    }
  }

  // compute bounds of label on the fly
  private fun computeLabelBounds(label: TimeMark): LabelBounds {
    var view = checkNotNull(labelView)
    if (label.highlighted) view = checkNotNull(selectedLabelView)
    view.text = label.text
    // Measuring with unspecified specs gives the text's natural width.
    view.measure(0, 0)
    val labelWidth = view.measuredWidth
    val halfWidth = labelWidth / 2
    val seekBarStart = seekBarWithLabel.axisStart
    val seekBarWidth = seekBarWithLabel.axisWidth
    // The exact ends 0 and 1 use the axis edges directly; other positions round position ×
    // axisWidth, so 0.25 on a 400 px axis gives 100 px. Half the width is subtracted in each case
    // to centre the label on its point.
    val start = if (label.position == 0.0f) {
      DimenUtils.sumInts(DimenUtils.isRtl(this), seekBarStart, -halfWidth)
    } else if (label.position == 1.0f) {
      DimenUtils.sumInts(DimenUtils.isRtl(this), seekBarStart, seekBarWidth, -halfWidth)
    } else {
      DimenUtils.sumInts(DimenUtils.isRtl(this), seekBarStart, Math.round(label.position * seekBarWidth), -halfWidth)
    }
    val labelBounds = LabelBounds()
    labelBounds.start = start.toFloat()
    // End is derived from the absolute start plus the label width, combined through the RTL-aware
    // helper.
    labelBounds.end = DimenUtils.sumFloatsAsInt(DimenUtils.isRtl(this), abs(labelBounds.start), labelWidth.toFloat()).toFloat()
    if (label.highlighted) labelBounds.gravity = MenuIds.menu19 else labelBounds.gravity = MenuIds.menu20
    return labelBounds
  }

  private fun buildLabels() {
    val gapDimen = context.resources.getDimensionPixelSize(DimenIds.dimen02)
    val labels: MutableList<TimeMark> = ArrayList()
    val positions: MutableList<LabelBounds> = ArrayList()
    // values[0] and values[selectedIndex] are read directly, so values must be non-empty and hold
    // an enabled entry.
    val startValue = values[0]
    labels.add(TimeMark(0f, startValue.label, startValue,
      TimeUtils.applyOffset(startValue.stamp, offset)))

    // select the first enabled value
    selectedIndex = -1
    for (i in values.indices) {
      if (values[i].enabled) {
        selectedIndex = i
        break
      }
    }
    val selectedValue = values[selectedIndex]
    val endValue = values[values.size - 1]
    // The selected anchor uses the value's opacity field as its axis fraction.
    labels.add(TimeMark(selectedValue.opacity, selectedValue.label,
      selectedValue, TimeUtils.applyOffset(selectedValue.stamp, offset)))
    labels.add(TimeMark(1f, endValue.label, endValue,
      TimeUtils.applyOffset(endValue.stamp, offset)))
    val start = labels[0]
    val current = labels[1]
    val end = labels[2]

    // Base all overlap calculations on this average
    val labelView = checkNotNull(this.labelView)
    // A wide sample string gives a worst-case label width; adding the gap gives the width of one
    // slot.
    labelView.text = "99:99 AM"
    labelView.measure(0, 0)
    val avgLabelSize = gapDimen + labelView.measuredWidth

    // Try to add labels between the start and the current
    val startBounds = computeLabelBounds(start)
    val currentBounds = computeLabelBounds(current)
    // Integer division counts how many whole slots fit in the gap. For example, a 300 px gap with
    // 90 px slots gives 3 labels.
    val numAdd1 = Math.round(abs(currentBounds.start - startBounds.end)) / avgLabelSize
    if (numAdd1 > 0) addIntermediateLabels(labels, numAdd1, start, current)

    // Try to add labels between the current and the end
    val endBounds = computeLabelBounds(end)
    // The second gap is measured from the selected label's end to the end label's start.
    val numAdd2 = abs(endBounds.start - currentBounds.end).roundToInt() / avgLabelSize
    if (numAdd2 > 0) addIntermediateLabels(labels, numAdd2, current, end)
    positions.clear()
    // Bounds are computed again for the final list, which by then runs start, first fillers,
    // selected, second fillers, end.
    for (label in labels) positions.add(computeLabelBounds(label))
    this.labels = labels
    this.positions = positions
    // -1 is kept when no label carries an enabled value.
    var highlightIndex = -1
    for (i in this.labels.indices) {
      if (this.labels[i].value?.enabled == true) {
        highlightIndex = i
        break
      }
    }
    this.highlightIndex = highlightIndex
    redrawTimeLine()
  }

  private fun addIntermediateLabels(labels: MutableList<TimeMark>, numAdd: Int, start: TimeMark, end: TimeMark) {
    // Returns without adding anything if either anchor has no value.
    val addStart = (start.value ?: return).opacity
    val addEnd = (end.value ?: return).opacity
    // Splits the fraction range into numAdd + 1 equal steps. For example, 0 to 0.6 with numAdd 2
    // gives labels at 0.2 and 0.4.
    val addStep = (addEnd - addStart) / (numAdd + 1)
    // UTC keeps the minute and hour arithmetic free of the device zone; offset is applied
    // afterwards.
    val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    for (i in 1..numAdd) {
      var position: Float = i * addStep + addStart
      var time = seekBarWithLabel.fractionToTime(position)
      val labelStamp: Long
      // Only the text is rounded here and the position is kept. For example, 10:40 becomes 11:00,
      // and 10:30 stays at 10:00 because the test is strictly greater than 30.
      if (roundingMode == 1) {
        c.setTimeInMillis(time)
        val minute = c[Calendar.MINUTE]
        c[Calendar.MINUTE] = 0
        if (minute > 30) c.add(Calendar.HOUR, 1) // round to nearest hour
        labelStamp = TimeUtils.applyOffset(c.timeInMillis, offset)
      } else { // round half hours
        // Minutes 1 to 29 move to :30 and 31 to 59 move to the next hour, while 0 and 30 are left
        // alone. The position is recomputed so the label moves too; for example, 10:10 becomes
        // 10:30.
        val timeIntoHour = TimeUtils.getMinutes(time) // minutes into hour
        if (1 <= timeIntoHour && timeIntoHour < 30) {
          // round up to the half hour
          val adjust = TimeUnit.MINUTES.toMillis((30 - timeIntoHour).toLong())
          time += adjust
          position = seekBarWithLabel.timeToFraction(time)
        } else if (timeIntoHour in 31..59) {
          // round up to the full hour
          val adjust = TimeUnit.MINUTES.toMillis((60 - timeIntoHour).toLong())
          time += adjust
          position = seekBarWithLabel.timeToFraction(time)
        }
        labelStamp = TimeUtils.applyOffset(time, offset)
      }
      val label = formatTime(labelStamp)
      // insert before the end label
      val endIndex = labels.indexOf(end)
      labels.add(endIndex, TimeMark(position, label, labelStamp))
    }
  }

  companion object {

    fun formatTime(time: Long): String {
      val timeFormat = TimeFormatHolder.format
      // In 12-hour format an exact hour is shown with formatHour; every other time uses
      // formatTime.
      return if (!timeFormat.is24Hour() && TimeUtils.getMinutes(time) == 0) timeFormat.formatHour(time) else timeFormat.formatTime(time, false, false)
    }

  }
}
