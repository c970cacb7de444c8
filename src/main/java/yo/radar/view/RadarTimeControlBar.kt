/*
 * Horizontal bar, inflated with a play button and a TimeLineSeekBar, that adds a wider touch zone
 * around the seek bar. While interceptEnabled is true, a down event inside that zone is
 * intercepted and sets touchActive. The framework then routes the gesture to handleTouch through
 * the touch listener installed in init. handleTouch starts the seek bar animation on down,
 * forwards down and move events to onTouchSeek, and on up stops the animation and clears
 * touchActive.
 */
package yo.radar.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import app.log3.AppLog
import yo.app.R

class RadarTimeControlBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    private var touchActive = false
    private var interceptEnabled = false

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        LayoutInflater.from(context).inflate(R.layout.view_radar_time_control_bar, this, true)
        setOnTouchListener { _, event -> handleTouch(event) }
    }

    /**
     * Counts a touch only in the margins around the seek bar: above or below it across the axis
     * width, or beside either axis end within seekBarSection. A touch over the seek bar itself
     * matches none of the four zones and returns false, which leaves it to the seek bar. All
     * values are screen coordinates; for example, with this bar at y=1000 and the seek bar content
     * top at 1048, a touch at rawY 1020 inside the axis span falls in the top zone.
     */
    private fun isTouchOnSeekBar(ev: MotionEvent): Boolean {
        if (timeLineSeekBar.isTouchOnWeatherRetry(ev)) return false
        
        val sb = timeLineSeekBar.seekBarWithLabel.seekBar

        val barLocation = IntArray(2)
        val viewLocation = IntArray(2)

        getLocationOnScreen(barLocation)
        sb.getLocationOnScreen(viewLocation)

        // seek bar content origin on screen
        val offsetX = viewLocation[0] + sb.paddingLeft.toFloat()
        val offsetY = viewLocation[1] + sb.paddingTop.toFloat()

        // get relevant boundaries
        val topBoundary = ev.rawY < offsetY && ev.rawY > barLocation[1]
        val horRangeSB = ev.rawX > offsetX && ev.rawX < offsetX + timeLineSeekBar.seekBarWithLabel.axisWidth
        val bottomBoundary = ev.rawY > sb.height + offsetY && ev.rawY < offsetY + height
        
        // get boundaries from section label
        val sectionLoc = IntArray(2)
        seekBarSection.getLocationOnScreen(sectionLoc)

        val leftBoundary = ev.rawX <= offsetX && ev.rawX >= sectionLoc[0]
        val rightBoundary = ev.rawX >= offsetX + timeLineSeekBar.seekBarWithLabel.axisWidth && ev.rawX <= sectionLoc[0] + seekBarSection.width
        val verticalTouch = ev.rawY >= sectionLoc[1] && ev.rawY <= sectionLoc[1] + seekBarSection.height

        // check touch area
        return (topBoundary && horRangeSB) || (bottomBoundary && horRangeSB)
                || (leftBoundary && verticalTouch) || (rightBoundary && verticalTouch)
    }

    private val seekBarSection: View
        @SuppressLint("WrongViewCast")
        get() = findViewById(R.id.seek_bar_section)

    fun handleTouch(ev: MotionEvent): Boolean {
        // Without a previously intercepted down, every event is ignored here.
        if (!touchActive) return false
        if (isTouchOnSeekBar(ev)) {
            AppLog.debug(TAG, "onTouch: action=%d", ev.action)
            when(ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    timeLineSeekBar.startAnimation()
                    timeLineSeekBar.onTouchSeek(ev)
                    return true
                }
                MotionEvent.ACTION_UP -> {
                    touchActive = false
                    timeLineSeekBar.stopAnimation()
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    timeLineSeekBar.onTouchSeek(ev)
                    return true
                }
            }
        }
        // An up event outside the zone still ends the gesture, so the animation started on down
        // stops wherever the finger lifts.
        if (ev.action == MotionEvent.ACTION_UP) {
            touchActive = false
            timeLineSeekBar.stopAnimation()
        }
        return false
    }

    val playButton: RadarPlayButton
        get() = findViewById(R.id.btn_action)

    val timeLineSeekBar: TimeLineSeekBar
        get() = findViewById(R.id.sb_current_time)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!interceptEnabled) return false
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                if (isTouchOnSeekBar(ev)) {
                    AppLog.debug(TAG, "onInterceptTouchEvent: intercepting action=%d", ev.action)
                    touchActive = true
                    return true
                }
            }
            MotionEvent.ACTION_UP -> {
                touchActive = false
            }
        }
        // Every path except an intercepted down clears touchActive.
        touchActive = false
        return false
    }

    fun setPlayVisible(visible: Boolean) {
        playButton.visibility = if (visible) VISIBLE else GONE
    }

    companion object {
        private const val TAG = "YoRadar::RadarTimeControlBar"
    }

}
