/*
 * Draws hour labels, a background stripe and a current-time marker along the owning TimeBar's
 * axis, turning times into pixels with its timeToX and mirrorX. Listeners on the bar's location, a
 * midnight watcher, a one-minute ticker and, in debug builds, the time format only invalidate the
 * control. The work happens later in onValidate, which recomputes direction, lays out labels
 * through refresh, moves the marker and recolors the stripe. Labels are pooled text fields in
 * primaryLabels, reused by name from an index that is reset on each refresh, and leftovers are
 * hidden afterwards. doDispose removes the subscriptions made in init.
 */
package app.timebar

import app.core.DebugFlags
import app.core.Log2
import app.flags.AppBuildInfo
import i18n.Strings
import app.text2.FontStyle
import app.text2.TextField
import app.text2.TextFieldFactory
import app.time.TimeFormatHolder
import app.time.MidnightWatcher
import app.time.TimeUtils
import app.time.Timer
import app.ui4.BaseControl
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.AbstractSizedObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.QuadShape
import rs.lib.mp.time.Moment
import yo.lib.mp.model.location.LocationDelta

class TimeRuler(private val timeBar: TimeBar): BaseControl() {
    /**
     * Must be assigned before the first layout, because obtainLabel builds new text fields from it
     * and reading an unset lateinit property throws.
     */
    lateinit var fontStyle: FontStyle
    /**
     * Set by requestUpdate so that onValidate repositions the current-time marker even when no
     * layout or render is pending.
     */
    private var needsRedraw = false
    /**
     * Bar behind the ruler, changing color on focus.
     */
    private var stripe: AbstractSizedObject? = null
    /**
     * Number of labels handed out by obtainLabel during the current refresh; hideUnusedLabels
     * hides every label at or after this index.
     */
    private var primaryLabelIndex = 0
    private var secondaryLabelIndex = 0
    /**
     * Time axis direction (left to right or right to left), derived from global RTL.
     */
    private var direction = 1
    /**
     * Only location changes flagged as all trigger a relayout; the cast assumes each onChange
     * event is a DeltaEvent carrying a LocationDelta.
     */
    private val timeBarListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            val e = (value as DeltaEvent).delta as LocationDelta
            if (e.all) {
                invalidateLayout()
            }

        }
    }
    /**
     * Posted through threadController, not run in place, so the relayout after a format change
     * happens on that controller's thread.
     */
    private val stageScaleRunnable = {
        threadController.post { invalidateLayout() }
    }
    /**
     * Fires once per ticker period of 60000 ms and only marks the marker for redraw.
     */
    private val tickListener = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            requestUpdate()
        }
    }
    /**
     * Invalidates the layout when the watcher reports a day change.
     */
    private val timeZoneListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            invalidateLayout()
        }
    }
    /**
     * Marker of the current local time.
     */
    private val minorTicks = QuadShape()
    /**
     * Requests an update every minute while the moment is live.
     */
    private val ticker = Timer(60000L)
    /**
     * Pool for every label; obtainLabel looks labels up here by name.
     */
    private val primaryLabels = DisplayObjectContainer()
    private val secondaryLabels = DisplayObjectContainer()

    /**
     * Watches the bar's moment, so crossing midnight invalidates the layout through
     * timeZoneListener.
     */
    private val timeZoneWatcher: MidnightWatcher = MidnightWatcher(timeBar.moment)
    /**
     * Registered on the stage's uiManager dispatcher only while the ruler is on stage, so UI
     * property changes such as the focus color repaint the stripe.
     */
    private val updateListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            updateStripeColor()
        }
    }

    init {
        name = "timeLayer"
        // Adding order sets drawing order: the marker sits below both label layers, and setStripe
        // later inserts the stripe at index 0 beneath all of them.
        addChild(minorTicks)
        addChild(primaryLabels)
        addChild(secondaryLabels)
        timeBar.location.onChange.add(timeBarListener)
        timeZoneWatcher.dayChangeEvent.add(timeZoneListener)
        if (DebugFlags.isEnabled) {
            TimeFormatHolder.changeEvent.subscribe(stageScaleRunnable)
        }
        ticker.onTick.add(tickListener)
        // Starts the ticker only if the moment is live at construction.
        updateTicker()
        requestUpdate()
    }


    /**
     * Minimum extra gap between hour labels in pixels; at density 2 this is 24 on mobile and 200
     * otherwise.
     */
    private fun labelSpacing(): Float {
        var result = 12 * densityScale()
        if (!AppBuildInfo.isMobile()) {
            result = 100 * densityScale()
        }
        return result
    }

    /**
     * Make invisible all remaining unused text fields.
     */
    private fun hideUnusedLabels() {
        // Starts at the first index not claimed in this refresh, so labels in use stay visible.
        val primaryLabelChildren = primaryLabels.children
        for (i in primaryLabelIndex until primaryLabelChildren.size) {
            val textField = primaryLabels.getChildAt(i)
            if (textField.isVisible) {
                textField.isVisible = false
            }
        }
        val secondaryLabelChildren = secondaryLabels.children
        for (i in secondaryLabelIndex until secondaryLabelChildren.size) {
            val textField = secondaryLabels.getChildAt(i)
            if (textField.isVisible) {
                textField.isVisible = false
            }
        }
    }

    private fun layoutLabels() {
        val formatter = TimeFormatHolder.format
        val moment = timeBar.moment
        val midnight = TimeUtils.getDayStart(moment.localTime)
        // Mobile builds and stage orientation 1 get four intervals; other layouts get eight.
        val step = if (AppBuildInfo.isMobile() || requireStage().orientation == 1) 4 else 8
        val labelCount = step + 1
        val lastLabelIndex = labelCount - 1
        for (i in 0 until labelCount) {
            // The hour offset is divided as integers first: with four intervals i gives 0, 6, 12,
            // 18 and 24 hours, and with eight it gives every 3 hours.
            var time = i * 24 / lastLabelIndex * 3600000L + midnight
            var label = formatter.formatHourLabel(time)
            // The last label is placed one second before the next midnight.
            if (i == lastLabelIndex) {
                // Keeps the last label inside the same day as the first, so it maps to the end of
                // this day rather than to the next midnight.
                time -= 1000
                if (formatter.is24Hour()) {
                    label = "24:00"
                }
            }
            val x = timeBar.timeToX(time)
            val tf = obtainLabel()
            tf.text = label
            // Centres the label on x, then passes the result through mirrorX.
            tf.x = timeBar.mirrorX(x - direction * tf.width / 2)
            tf.y = 0f
        }
    }

    /**
     * Indices are reset before any obtainLabel call and hideUnusedLabels runs last, so only labels
     * claimed in this pass stay visible.
     */
    internal fun refresh() {
        timeBar.moment
        val isFullDayMode = timeBar.isFullDayMode
        primaryLabelIndex = 0
        secondaryLabelIndex = 0
        if (isFullDayMode) {
            layoutMidnightLabels()
            layoutNextDayLabels()
        } else {
            layoutLabels()
        }
        hideUnusedLabels()
    }

    private fun layoutMidnightLabels() {
        val density: Float = requireStage().uiManager.getDensityScale()
        val formatter = TimeFormatHolder.format
        val localTime = TimeUtils.getLocalTime(timeBar.moment.timeZone)
        val midnight = TimeUtils.startOfDay(localTime)

        val dx = 40 * density

        // The stripe reaches dx past the left margin on both sides; at density 1, width 500 and
        // leftMargin 10 it gets x = -30 and width 560.
        val st = stripe
        if (st != null) {
            st.x = timeBar.leftMargin - dx
            st.y = 0f
            st.setSize(width - timeBar.leftMargin * 2f + dx * 2f, height - 0.5f * density)
        }

        val margin = 30 * density
        // left margin
        val minTime = labelSpacing() / 2
        // Calculate position of the label for the next day midnight.
        val midTime = localTime
        // Pixel position of the current local time; hour labels too close to it are shifted or
        // hidden.
        val midX = timeBar.timeToX(midTime)
        // Claimed even when it stays hidden, so it always takes one slot in the pool.
        val midLabel = obtainLabel()
        val nextMidnightTime = midnight + 86400000L
        // One second before the next midnight, the same end-of-day rule that layoutLabels uses.
        var time = nextMidnightTime - 1000
        var nextMidnightX = timeBar.timeToX(time)
        /**
         * Check if we can see the next days label?
         * this happens only near a midnight.
         */
        var showNextMidnightLabel = Math.abs(midX - nextMidnightX) > margin && isNearMidnight()
        // Visible only when the current time lies more than margin pixels from the end of day and
        // isNearMidnight holds.
        midLabel.isVisible = showNextMidnightLabel
        if (showNextMidnightLabel) {
            midLabel.text = if (formatter.is24Hour()) "24:00" else "12 am"
            midLabel.x = timeBar.mirrorX(nextMidnightX - direction * margin / 2f)
        }
        // From here on, nextMidnightX is the right boundary that each placed hour label must stay
        // left of; it moves left as labels are placed.
        nextMidnightX -= margin / 2

        // Hour labels placed before the next midnight label.
        val padding = 18 * density
        // Walks the hours backwards, from 23:00 down to 00:00 of the current day.
        for (i in 1..24) {
            time = midnight + (24 - i) * 3600000L
            var x = timeBar.timeToX(time)
            // minTime serves as a pixel limit here: the scan ends at the first hour whose label
            // would start left of it.
            if (x - margin / 2 < minTime) {
                break
            }
            // At density 1 on desktop, a margin of 30 and a spacing of 100 keep label centres at
            // least 115 px left of the boundary.
            if (x + margin / 2 + labelSpacing() < nextMidnightX) {
                val labelLeft = x - margin / 2
                val label = obtainLabel()
                label.text = if (time == nextMidnightTime && formatter.is24Hour()) "24:00" else formatter.formatHourLabel(time)
                // Avoid overlapping with the nearest bottom label to the mid label.
                var outsideDeadZone = Math.abs(midX - x) > label.width / 2 + padding / 2
                // If overlapping was - try the next hour from the current.
                if (!outsideDeadZone) {
                    val time1 = time + 3600000L
                    label.text = formatter.formatHourLabel(time1)
                    x = timeBar.timeToX(time1)
                    // The shifted label must clear the current-time position and also stay left of
                    // the boundary.
                    outsideDeadZone = Math.abs(midX - x) > label.width / 2 + padding / 2
                    outsideDeadZone = outsideDeadZone && x + margin / 2 < nextMidnightX
                }
                // A label that still overlaps stays claimed but hidden.
                label.isVisible = outsideDeadZone
                if (outsideDeadZone) {
                    label.x = timeBar.mirrorX(x - direction * label.width / 2)
                    label.y = 0f
                }
                // The boundary moves to the left edge of the original hour, even when the label
                // was shifted one hour later.
                nextMidnightX = labelLeft
            }
        }
    }

    /**
     * Layout labels of the next day.
     */
    private fun layoutNextDayLabels() {
        val density: Float = requireStage().uiManager.getDensityScale()
        val formatter = TimeFormatHolder.format

        val localTime = TimeUtils.getLocalTime(timeBar.moment.timeZone)
        val hoursFromMidnight = TimeUtils.hourOfDay(localTime)
        val midnight = TimeUtils.startOfDay(localTime)
        val margin = 30 * density

        // Next day labels are shown only when the next midnight falls within the visible hours.
        if (hoursFromMidnight >= 24 - timeBar.getHoursVisibleValue()) {
            val nextMidnightTime = midnight + 86400000L
            val nextMidnightX = timeBar.timeToX(nextMidnightTime)
            val padding = 2f * density
            // Next-day labels start padding pixels to the right of the next-midnight position.
            var prevX = nextMidnightX + padding
            run {
                val label = obtainLabel()
                label.text = formatter.formatHourLabel(nextMidnightTime)
                label.x = timeBar.mirrorX(prevX)
                // In right-to-left layouts the label is shifted left by its own width, so its text
                // ends at the mirrored position.
                if (timeBar.isRtl) {
                    label.x -= label.width
                }
                // Each placed label pushes the next allowed left edge right by margin plus
                // labelSpacing.
                prevX += margin
                prevX += labelSpacing()
            }
            val maxX = width
            // Hour 0 lands at nextMidnightX, which is already behind prevX, so it is never
            // labelled here; the scan stops at the first hour past the control width.
            for (i in 0..23) {
                val x = timeBar.timeToX(nextMidnightTime + i * 3600000L)
                if (x > maxX) {
                    break
                }
                // At density 1 on desktop, prevX is nextMidnightX + 132 after the midnight label,
                // so an hour at x gets a label only if x - 15 exceeds that.
                if (x - margin / 2f > prevX) {
                    val label = obtainLabel()
                    val time2 = nextMidnightTime + i * 3600000L
                    label.text = formatter.formatHourLabel(time2)
                    label.x = timeBar.mirrorX(x - direction * label.width / 2f)
                    label.y = 0f
                    prevX = x + margin
                    prevX += labelSpacing()
                }
            }
        }
    }

    /**
     * Labels are keyed by the current index, so the n-th request in a refresh gets the same text
     * field each time; it is created from fontStyle on first use.
     */
    private fun obtainLabel(): TextField {
        val labelName = "txt_$primaryLabelIndex"
        var result = primaryLabels.getChildByNameOrNull(labelName) as TextField?
        if (result == null) {
            result = TextFieldFactory.create(fontStyle)
            result.name = labelName
            primaryLabels.addChild(result)
        }
        // Reset on every call, because hideUnusedLabels or layoutMidnightLabels may have hidden
        // this field in an earlier pass.
        result.alpha = 0.9f
        result.isVisible = true
        primaryLabelIndex++
        return result
    }

    /**
     * Requires a stripe to be set; checkNotNull throws otherwise.
     */
    private fun updateStripeColor() {
        val validator = requireStage().uiManager
        var color: Int
        var alpha: Float
        if (timeBar.hasFocus()) {
            color = validator.getIntProperty("focusColor")
            alpha = 1f
        } else {
            // Without focus the stripe becomes fully transparent.
            color = 0xFFFFFF
            alpha = 0f
        }
        val stripe = checkNotNull(stripe)
        stripe.color = color
        stripe.alpha = alpha
    }

    private fun updateMinorTicks() {
        timeBar.moment.computeLocalTime()
        val localTime = TimeUtils.getLocalTime(timeBar.moment.timeZone)
        val moment = timeBar.moment
        // The marker shows only in full-day mode, and only when the moment is not live or world
        // display is off.
        val ok = timeBar.isFullDayMode && (!moment.isLive() || !timeBar.isWorldEnabled)
        minorTicks.isVisible = ok
        if (!ok) return
        val uiManager = requireStage().uiManager
        val color = uiManager.getIntProperty("minorColor")
        val alpha = uiManager.getFloatProperty("alpha")
        minorTicks.color = color
        minorTicks.alpha = alpha
        val x = timeBar.timeToX(localTime)
        minorTicks.x = timeBar.mirrorX(x - direction * minorTicks.getWidth() / 2f)
        minorTicks.y = 0f
        minorTicks.setWidth(6 * densityScale())
        val stripe = checkNotNull(stripe)
        // Height follows the stripe, one density unit shorter; checkNotNull throws if no stripe
        // was set.
        minorTicks.setHeight(stripe.getHeight() - 1 * densityScale())
    }

    /**
     * Called from init, so the ticker matches whether the moment was live at construction.
     */
    private fun updateTicker() {
        val moment = timeBar.moment
        if (moment.isLive()) {
            ticker.start()
        } else {
            ticker.stop()
        }
    }

    fun densityScale(): Float {
        val stage = requireStage()
        return stage.uiManager.getDensityScale()
    }

    fun getMoment(): Moment {
        return timeBar.moment
    }

    fun getPrimaryLabels(): DisplayObjectContainer {
        return primaryLabels
    }

    /**
     * Marks the marker for repositioning and schedules onValidate.
     */
    fun requestUpdate() {
        needsRedraw = true
        invalidate()
    }

    /**
     * Returns true if the local hour of day is before the last visible hours of the day.
     */
    fun isNearMidnight(): Boolean {
        // With 6 visible hours, this is true before 18:00 local time and false from 18:00 on.
        val hoursFromMidnight = TimeUtils.hourOfDay(TimeUtils.getLocalTime(getMoment().timeZone))
        return hoursFromMidnight < 24 - timeBar.getHoursVisibleValue()
    }

    /**
     * Undoes each subscription made in init under the same debug condition, then stops the watcher
     * and the ticker.
     */
    override fun doDispose() {
        timeBar.location.onChange.remove(timeBarListener)
        timeZoneWatcher.dayChangeEvent.remove(timeZoneListener)
        timeZoneWatcher.stop()
        if (DebugFlags.isEnabled) {
            TimeFormatHolder.changeEvent.unsubscribe(stageScaleRunnable)
        }
        ticker.onTick.remove(tickListener)
        ticker.stop()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        requireStage().uiManager.eventDispatcher.add(updateListener)
    }

    override fun doStageRemoved() {
        // Removed before super, the reverse of doStageAdded, which adds it after super.
        requireStage().uiManager.eventDispatcher.remove(updateListener)
        super.doStageRemoved()
    }

    /**
     * Accepts a stripe only once; a later call logs a warning and is ignored.
     */
    fun setStripe(s: AbstractSizedObject) {
        if (stripe != null) {
            Log2.warning("stripe already set")
            return
        }
        addChildAt(s, 0)
        stripe = s
        invalidateLayout()
    }

    override fun onValidate() {
        // Recomputed on every validation, so a change of text direction takes effect on the next
        // pass.
        direction = if (Strings.isRtl) -1 else 1
        if (layoutPending || renderPending) {
            refresh()
        }
        // The marker takes its height from the stripe, so it is skipped until setStripe has run.
        if ((layoutPending || renderPending || needsRedraw) && stripe != null) {
            updateMinorTicks()
        }
        if (stripe == null) return
        // The stripe color is refreshed on every validation once a stripe exists.
        updateStripeColor()
    }

    companion object
}
