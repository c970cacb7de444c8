/*
 * Shows a Moment's time as hour text, a colon, two-digit minutes, an optional lowercase am/pm
 * suffix and an optional long date line below. doStageAdded subscribes every listener, builds the
 * text fields on the first attachment only, then runs updateTime and refresh, and doStageRemoved
 * detaches the same listeners. refresh writes the texts from moment.computeLocalTime and triggers
 * layout, where onValidate centres the colon and places the other fields around it. A 1000 ms
 * timer re-runs refresh and updateTime while the clock blinks, and a 16 ms timer spins the colon
 * during second 59. The text fields are lateinit, so the setters skip font and text work while
 * stage is null.
 */
package app.landscape.ui2

import app.flags.AppBuildInfo
import app.text2.TextField
import app.text2.TextFieldFactory
import app.time.TimeFormatHolder
import app.time.TimeTextUtils
import app.time.TimeUtils
import app.time.Timer
import app.ui4.BaseControl
import i18n.DateNames
import i18n.Strings
import app.core.Clock
import app.core.DebugFlags
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.time.Moment
import kotlin.math.ceil
import kotlin.math.floor

class TimeLabel : BaseControl {

    private val moment: Moment
    private var mode = 0
    private var stageInitialized = false
    private var showDate = false
    var highlighted = false
        set(highlighted) {
            if (field == highlighted) return
            field = highlighted
            // Without a stage the text fields may not exist yet; fonts are chosen again when the
            // control is next added to a stage.
            if (this.stage == null) return
            this.applyFont()
            this.refresh()
        }
    private lateinit var leftText: TextField
    private lateinit var rightText: TextField
    private lateinit var columnText: TextField
    private lateinit var ampmText: TextField
    private lateinit var dateText: TextField
    private var lastBlinkTime = 0L
    private var label = "TimeLabel"
    private var showAmPm = true
    /**
     * Ticks once a second while blinking; each tick refreshes the text and re-evaluates the colon.
     */
    private val clockTimer = Timer(1000)
    /**
     * Drives only the colon rotation and is started and stopped by updateColumn.
     */
    private var blinkTimer = Timer(16)

    private val timerListener = object : ObjectEventListener<Any> {
        public override fun onEvent(event: Any) = onTick(event as Timer)

        private fun onTick(event: Timer) {
            this@TimeLabel.refresh()
            this@TimeLabel.updateTime()
        }
    }

    private val rotationListener = object : ObjectEventListener<Any> {
        public override fun onEvent(event: Any) = onTick(event as Timer)

        private fun onTick(event: Timer) {
            // The angle grows by 2π per second since the blink began: 250 ms gives π/2, and 1000
            // ms gives one full turn.
            val ms = Clock.now() - lastBlinkTime
            val angle = (ms / 1000f * 2 * Math.PI)
            columnText.rotation = angle.toFloat()
        }
    }
    /**
     * Deferred through threadController.post rather than refreshing inside the format-change
     * callback; the debug action below does the same for debug time changes.
     */
    private val clockRefreshAction: () -> Unit = {
        this.threadController.post { this.refresh() }
    }
    private val debugRefreshAction: () -> Unit = {
        this.threadController.post { this.refresh() }
    }
    private val momentListener = object : ObjectEventListener<Any> {
        public override fun onEvent(event: Any) = onMomentChanged(event as Moment)

        private fun onMomentChanged(event: Moment) {
            this@TimeLabel.refresh()
            this@TimeLabel.updateTime()
        }
    }
    private var blinkEnabled = true

    private val styleListener = object : ObjectEventListener<Any> {
        public override fun onEvent(event: Any) {
            this@TimeLabel.applyStyle()
        }
    }

    companion object {}

    constructor(moment: Moment) {
        this.moment = moment
    }

    /**
     * Every call first shows the colon unrotated and stops blinkTimer, so a spin started at second
     * 59 ends at the next call. With forceBlink true the colon stays visible whatever the second;
     * with false, second 58 shows it, 57 hides it, and 59 keeps it visible while spinning.
     */
    private fun updateColumn(value: Int, forceBlink: Boolean) {
        var seconds = value
        // On odd seconds the colon is hidden, except at second 59 where it starts spinning instead
        val show = seconds % 2 == 0 || forceBlink
        columnText.isVisible = true
        columnText.rotation = 0f
        blinkTimer.stop()
        if (!show) {
            if (seconds == 59) {
                this.lastBlinkTime = Clock.now()
                blinkTimer.start()
            } else {
                columnText.isVisible = false
            }
        }
    }

    /**
     * With a date shown and highlighted, time and suffix both use the medium style; otherwise the
     * large and am/pm styles are used.
     */
    private fun applyFont() {
        val root = requireStage().uiManager.requireRoot()
        var font = root.largeFontStyle
        var ampmFont = root.ampmFontStyle
        if (showDate && highlighted) {
            font = root.mediumFontStyle
            ampmFont = font
        }
        leftText.style = font
        columnText.style = font
        rightText.style = font
        ampmText.style = ampmFont
    }

    /**
     * Reads color and alpha from the stage uiManager; a color of -1 or a NaN alpha leaves the
     * current values untouched. Alpha is halved when isWorldEnabled is false, e.g. 0.8 becomes
     * 0.4. The date field is styled only while visible, which is why refresh sets its visibility
     * before calling this.
     */
    private fun applyStyle() {
        val styleValidator = this.requireStage().uiManager
        val color = styleValidator.getIntProperty("color")
        if (color != -1) {
            leftText.setMultColor(color)
            columnText.setMultColor(color)
            rightText.setMultColor(color)
            ampmText.setMultColor(color)
            if (dateText.isVisible) {
                dateText.setMultColor(color)
            }
        }
        var alpha = styleValidator.getFloatProperty("alpha")
        if (!alpha.isNaN()) {
            if (!isWorldEnabled) {
                alpha *= 0.5f
            }
            leftText.alpha = alpha
            columnText.alpha = alpha
            rightText.alpha = alpha
            ampmText.alpha = alpha
            if (dateText.isVisible) {
                dateText.alpha = alpha
            }
        }
    }


    /**
     * Restarts the per-second timer only when the moment is live, debug mode is off and blinking
     * is enabled. Otherwise the timer stays stopped and the colon is forced visible, leaving
     * updates to moment and format events.
     */
    private fun updateTime() {
        clockTimer.stop()
        val moment = this.moment
        val isLive = moment.isLive()
        val isDebug = DebugFlags.isDebug
        val blink = isLive && !isDebug && blinkEnabled
        // localTime 125500 gives 5500 ms into the minute, so second 5.
        val seconds = ((moment.localTime % 60000) / 1000).toInt()
        updateColumn(seconds, !blink)
        if (!blink) {
            return
        }
        clockTimer.start()
    }

    /**
     * Takes effect immediately only while attached; otherwise updateTime runs in the next
     * doStageAdded.
     */
    fun setBlinkEnabled(value: Boolean) {
        if (this.blinkEnabled == value) {
            return
        }
        this.blinkEnabled = value
        if (this.stage == null) return
        updateTime()
    }

    /**
     * The font and date line change at once only while attached; otherwise doStageAdded picks them
     * up.
     */
    fun setShowDate(value: Boolean) {
        if (this.showDate == value) {
            return
        }
        this.showDate = value
        if (this.stage == null) {
            return
        }
        applyFont()
        refresh()
    }

    fun refresh() {
        val moment = this.moment
        val formatter = TimeFormatHolder.format
        val localTime = moment.computeLocalTime()
        leftText.text = formatter.formatHour(localTime)
        // Total minutes in localTime; % 60 keeps the minute of the hour, e.g. 3723000 ms is 62
        // minutes, shown as "02".
        val minutes = (localTime / 60000L).toInt()
        rightText.text = TimeTextUtils.formatTwoDigits(minutes % 60)

        // The suffix stays hidden unless showAmPm is set and the formatter returns non-empty text
        // for this time.
        var ampmVisible = false
        if (this.showAmPm) {
            val ampm = formatter.getAmPm(localTime)
            ampmVisible = "" != ampm
            if (ampmVisible) {
                ampmText.text = ampm.lowercase()
            }
        }
        ampmText.isVisible = ampmVisible

        if (showDate) {
            val language = Strings.getLanguage()
            val region = Strings.getRegion(language)
            val day = TimeUtils.getDayOfMonth(localTime)
            val dayStr = (day).toString()
            val weekDay = TimeUtils.getDayOfWeek(localTime)
            // Day and month names are looked up by the indexes TimeUtils returns for localTime.
            val weekDayStr = DateNames.getDayNames().get(weekDay)
            val monthStr = DateNames.getMonthNames().get(TimeUtils.getMonth(localTime))
            dateText.text = TimeTextUtils.formatLongDate(weekDayStr, monthStr, dayStr, language)
        }
        dateText.isVisible = showDate

        // Style is reapplied after the date visibility changes, then layout is invalidated and
        // validated so positions follow the new text widths.
        applyStyle()
        this.invalidate()
        this.validateLayout()
    }

    override fun doInit() {}

    /**
     * Listeners are added on every attachment and removed in doStageRemoved; the debug time
     * callback uses the same DebugFlags check on both sides. Text fields are created once, guarded
     * by stageInitialized, and later attachments only reapply fonts.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        val validator = this.requireStage().uiManager
        validator.eventDispatcher.add(styleListener)
        this.blinkTimer.onTick.add(this.rotationListener)
        this.clockTimer.onTick.add(this.timerListener)
        this.moment.onChange.add(this.momentListener)
        TimeFormatHolder.changeEvent.listen(this.clockRefreshAction)
        if (DebugFlags.timeDebugEnabled) {
            TimeUtils.onDebugTimeChange.addCallback(this.debugRefreshAction)
        }
        if (!stageInitialized) {
            stageInitialized = true
            val root = validator.requireRoot()
            var font = root.largeFontStyle
            // Initial time font is huge on large screens and large otherwise; a shown date
            // switches time and suffix to medium.
            if (AppBuildInfo.Flags.isLargeScreen()) {
                font = root.hugeFontStyle
            }
            var ampmFont = root.ampmFontStyle
            if (showDate) {
                font = root.mediumFontStyle
                ampmFont = font
            }
            leftText = TextFieldFactory.createTextField(font)
            this.addChild(leftText)
            columnText = TextFieldFactory.createTextField(font)
            this.addChild(columnText)
            columnText.text = ":"
            rightText = TextFieldFactory.createTextField(font)
            this.addChild(rightText)
            ampmText = TextFieldFactory.createTextField(ampmFont)
            this.addChild(ampmText)
            // The date line always uses the small font.
            dateText = TextFieldFactory.createTextField(root.smallFontStyle)
            this.addChild(dateText)
        } else {
            applyFont()
        }

        this.updateTime()
        this.refresh()
    }

    /**
     * Mirrors doStageAdded, stopping the per-second timer before detaching its listener.
     */
    override fun doStageRemoved() {
        val validator = this.requireStage().uiManager
        validator.eventDispatcher.remove(styleListener)
        this.clockTimer.stop()
        this.blinkTimer.onTick.remove(this.rotationListener)
        this.clockTimer.onTick.remove(this.timerListener)
        this.moment.onChange.remove(this.momentListener)
        TimeFormatHolder.changeEvent.unlisten(this.clockRefreshAction)
        if (DebugFlags.timeDebugEnabled) {
            TimeUtils.onDebugTimeChange.removeCallback(this.debugRefreshAction)
        }
        super.doStageRemoved()
    }

    /**
     * textHeight is the time row plus the date line when shown; explicitHeight, when set, replaces
     * it as the height used for vertical centring.
     */
    override fun onValidate() {
        stage ?: return

        var textHeight = (0f + leftText.height).toInt()
        if (showDate) {
            textHeight += dateText.height.toInt()
        }
        val height = if (!explicitHeight.isNaN()) explicitHeight.toInt() else textHeight

        var ampmWidth = 0f
        if (ampmText.isVisible && this.mode == 0) {
            ampmWidth = ampmText.width
        }
        // Spacing scales with the colon height: a 102 px colon gives density 2, a 12 px gap before
        // the suffix, and the colon width plus 10 as the gap between hour and minutes.
        val density = columnText.height / 51f
        val spaceWidth = 6f * density
        val textWidth = columnText.width + 5 * density
        val offset = 0f * density

        // The pivot sits at the colon's centre, shifted 4·density down, so the rotation spins it
        // in place.
        columnText.pivotX = floor(columnText.width / 2f)
        columnText.pivotY = floor(columnText.height / 2f + 4 * density)

        // Removing the suffix width and its gap before halving makes x the colon's centre:
        // layoutWidth 300, suffix 40 and gap 12 give x = 124.
        var x = layoutWidth
        if (this.mode == 0) {
            x -= ampmWidth + spaceWidth
        }

        x /= 2f
        // Centres the time row inside the textHeight block, so with a date the row sits at the top
        // and the date at the bottom; textHeight / 2 is integer division.
        var y = height / 2f
        y -= textHeight / 2
        y += leftText.height / 2
        columnText.x = floor(x)
        columnText.y = floor(y)

        // The hour text ends half the gap left of the colon, and the minutes start half the gap
        // right of it.
        leftText.x = floor(x - leftText.width - textWidth / 2 - offset)
        leftText.y = floor(y)
        leftText.pivotY = floor(columnText.height / 2f)

        rightText.x = floor(x + textWidth / 2 + offset)
        rightText.y = floor(y)
        rightText.pivotY = floor(columnText.height / 2f)

        ampmText.x = floor(rightText.x + rightText.width + spaceWidth)
        // The suffix bottom lands at rightText.y plus half the minutes height, less 4.5·density.
        ampmText.y = ceil(rightText.y + rightText.height / 2 - density * 4.5f - ampmText.height)

        if (showDate) {
            dateText.x = width / 2 - dateText.width / 2
            dateText.y = (height / 2 + textHeight / 2 - dateText.height).toFloat()
        }

        // Without an explicit height the control sizes itself to the text block.
        if (explicitHeight.isNaN()) {
            applySize(layoutWidth, textHeight.toFloat(), false)
        }
        applyStyle()
    }

    override fun getStyleName() = label
}
