/*
 * Shows a spinning soccer ball badge with a day countdown before a fixed season window, and a
 * dimmed ball while the season runs. Adding the widget to the stage subscribes it to day changes,
 * the screen layout signal and a repeating timer, and removal undoes these. refreshSeason sets
 * visibility, label text and eventActive from the day counts. The timer rotates the ball and, once
 * hintDueTime passes, opens a tooltip that placeHint keeps beside the ball, while tapping the ball
 * starts a football game.
 */
package app.badge

import app.core.Clock
import app.flags.AppBuildInfo
import app.scene.WeatherStage
import app.text2.TextField
import app.text2.TextFieldFactory
import app.theme.App
import app.time.Timer
import app.time.TimeUtils
import app.ui3.TapListener
import app.ui3.TextShadow
import i18n.Strings
import gl.particles.Vector2
import landscape.settings.FootballGame
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.ui.Tooltip
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.options.GameOptions
import yo.lib.mp.model.options.GeneralOptions
import kotlin.math.roundToInt

class SoccerBallWidget(private val view: App) : LandscapeWidget() {
    private var eventActive: Boolean = false
    /**
     * Radians added on each timer tick: about π/720, a quarter of a degree.
     */
    private val rotationSpeed = 0.0043633232f
    private var hint: Tooltip? = null
    /**
     * -1 means no hint is pending; any other value is the clock time in ms after which the tick
     * listener creates the tooltip.
     */
    private var hintDueTime = -1L
    private val pointerHandler: TapListener = TapListener()
    private val pointerListener = object : TapListener.TapHandler() {
        override fun onTap(e: PixiEvent) {
            showTutorial()
        }
    }
    private val momentModel: MomentModel = view.locationModel.momentModel
    private val ball: TextureBitmap
    private val infoLabel: TextField
    private val ballWidth: Float

    private fun showTutorial() {
        // Returns without effect in dev mode or when windowHeight is 2.
        if (AppBuildInfo.isDevMode() || view.windowHeight == 2) {
            return
        }
        // Cancels a hint still waiting to appear, so tapping before the delay ends suppresses it.
        if (hintDueTime != -1L) {
            hintDueTime = -1L
        }
        hint?.refresh()
        val win = view.win
        val gameController = win.gameController
        // A game is started only when none is running, so repeated taps don't replace it.
        if (gameController.game == null) {
            gameController.startGame(FootballGame(view))
        }
        Clock.mainThreadInstance().post { GameOptions.Football.isSeen = true }
    }

    private val ticker: Timer
    private var seasonStart: Long
    private var seasonEnd: Long
    private val layoutChangeListener: ObjectEventListener<Any?>
    private val tickListener: ObjectEventListener<Any?>
    private val dayChangeListener: ObjectEventListener<Any?>
    private val hintTapListener: ObjectEventListener<Any?>

    init {
        val weatherStage = WeatherStage.instance
        val atlas = weatherStage.uiAtlas
        val uiManager = view.stage.uiManager
        val uiScale = uiManager.scale
        val ball = TextureBitmap(atlas.getRegion("soccer-ball"))
        this.ball = ball
        ball.name = "ball"
        // Puts the pivot at the texture centre, in unscaled units, so rotation spins the ball in
        // place and its x, y name its centre.
        ball.pivotX = ball.getWidth() / 2 / ball.scale
        ball.pivotY = ball.getHeight() / 2 / ball.scale
        isInteractive = true
        pointerHandler.attach(this, pointerListener)
        val padding = 50 * uiScale
        val ballDimension = padding * 1
        addChild(ball)
        val labelStyle = uiManager.requireRoot().mediumFontStyle

        val textField = TextFieldFactory.createTextField(labelStyle)
        textField.text = "?"
        textField.alignment = 0
        val shadow = TextShadow(0x888888, 0.8f)
        shadow.offsetY = 2f
        shadow.offsetX = 2f
        textField.setShadow(shadow)
        addChild(textField)
        infoLabel = textField
        addChild(infoLabel)
        // Scales the ball so its height matches the label font size: a 24-unit font and a 48-pixel
        // texture give 0.5.
        val scale = labelStyle.size * 1f / ball.getHeight()
        ball.scaleX = scale
        ball.scaleY = scale
        // Read after scaling; updateLayout uses this stored value for all of its layout math.
        ballWidth = ball.getWidth()

        ticker = Timer(16)
        // The season bounds are computed once here. refreshSeason measures day counts to them from
        // the location's local time.
        var calendar = Clock.gmtClock()
        calendar.set(1, 2022)
        calendar.set(2, 10)
        calendar.set(5, 21)
        seasonStart = calendar.getTime()
        calendar.set(1, 2022)
        calendar.set(2, 11)
        calendar.set(5, 18)
        seasonEnd = calendar.getTime()

        layoutChangeListener = object: ObjectEventListener<Any?> {
            override fun onEvent(e: Any?) {
                // After a layout change, an open tooltip is moved to stay beside the ball, or
                // disposed if the parent container is hidden.
                val hint = hint ?: return
                val parent = parent as DisplayObjectContainer
                if (!parent.isVisible && hint != null) {
                    hint.dispose()
                    this@SoccerBallWidget.hint = null
                    return
                }
                placeHint()
            }
        }

        tickListener = object: ObjectEventListener<Any?>{
            fun onTick(value: Timer) {
                ball.rotation = ball.rotation + rotationSpeed

                // Fires once: the due time is reset before the visibility check, so a hidden
                // widget drops the hint instead of retrying.
                if (hintDueTime != -1L && Clock.currentTimeMs() > hintDueTime) {
                    hintDueTime = -1L
                    if (isVisible) {
                        createHint()
                    }
                }
            }

            override fun onEvent(value: Any?) {
                onTick(value as Timer)
            }
        }

        dayChangeListener = object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                refreshSeason()
            }
        }

        hintTapListener = object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                // Runs once per tooltip through addOnceListener, while hint still refers to it.
                // The seen flag is set only when updateMode is 2, but the reference is cleared in
                // every case.
                val h = checkNotNull(hint)
                if (h.updateMode == 2) {
                    Clock.mainThreadInstance().post { GameOptions.Football.isSeen = true }
                }
                hint = null
            }
        }
    }

    private fun placeHint() {
        val screen = view.screen
        // Because of the pivot, the ball's x, y are its centre, so subtracting half its size gives
        // the top-left corner. That corner is mapped to global and then screen coordinates to form
        // the tooltip's target rectangle.
        var point = Vector2(ball.x - ball.getWidth() / 2, ball.y - ball.getHeight() / 2)
        point = localToGlobal(point, point)
        point = screen.globalToLocal(point, point)
        val r = Rectangle(point.components[0], point.components[1], ball.getWidth(), ball.getHeight())
        checkNotNull(hint).positionAtTarget(r)
    }

    private fun createHint() {
        // Only one tooltip exists at a time: any earlier one is disposed first.
        hint?.dispose()
        val hint = Tooltip()
        this.hint = hint
        hint.align = 3
        hint.edgeMargin = 0
        hint.setText(Strings.get("Tap the ball to play"))
        hint.setTimeout(5000)
        hint.validate()
        val screen = view.screen
        hint.fontStyle = view.stage.uiManager.requireRoot().smallFontStyle
        screen.addChild(hint)
        placeHint()
        hint.show()
        hint.changed.addOnceListener(hintTapListener)
    }

    private fun refreshSeason() {
        val tz = TimeUtils.getLocalTime(momentModel.moment.timeZone)
        // A positive dayCountToStart means the start is still ahead, as the checks below read it.
        // With 2, the ball is fully opaque and the label reads 2. With -5 and dayCountToEnd 10,
        // the ball is at 0.6 alpha with no label. With 5, everything is hidden.
        var dayCountToStart = TimeUtils.daysBetween(seasonStart, tz)
        var dayCountToEnd = TimeUtils.daysBetween(seasonEnd, tz)
        val seasonNow = (dayCountToStart <= 0 && dayCountToEnd >= 0L)
        // the ball shows up to three days ahead with a countdown, and dimmed while the season runs
        val seasonSoon = (dayCountToStart > 0 && dayCountToStart <= 3F)
        eventActive = seasonSoon || seasonNow
        val visible = seasonNow || seasonSoon
        ball.isVisible = visible
        if (visible) {
            ball.alpha = 1f
            if (seasonNow) ball.alpha = 0.6f
        }
        infoLabel.isVisible = seasonSoon
        if (seasonSoon) {
            infoLabel.text = "" + dayCountToStart
        }
        // The label text and its width may have changed, so layout is recomputed.
        invalidateLayout()
    }
    override fun isEventActive(): Boolean {
        return eventActive
    }

    /**
     * Also disposes an open tooltip, which is a child of the screen and not of this widget.
     */
    override fun doDispose() {
        pointerHandler.detach()
        hint?.dispose()
        hint = null
        super.doDispose()
    }

    override fun doStageAdded() {
        momentModel.day.onChange.add(dayChangeListener)

        ticker.onTick.add(tickListener)
        ticker.start()
        refreshSeason()

        // Schedules the hint one second after staging, and only when tutorials are complete and
        // the game is not yet marked as seen.
        if (!GameOptions.Football.isSeen && GeneralOptions.areTutorialsComplete) {
            hintDueTime = Clock.currentTimeMs() + 1000
        }

        view.screen.layoutChanged.add(layoutChangeListener)
    }

    /**
     * Unsubscribes what doStageAdded subscribed and stops the timer; an open tooltip is left as it
     * is.
     */
    override fun doStageRemoved() {
        view.screen.layoutChanged.remove(layoutChangeListener)

        momentModel.day.onChange.remove(dayChangeListener)
        ticker.onTick.remove(tickListener)
        ticker.stop()
    }

    /**
     * Example with uiScale 2 and ballWidth 30: the ball centre lands at (31, 15) with padding 8,
     * the label's left edge at 31 + 15 + 8 = 54, and the content size is (46 + label width) by 38.
     */
    override fun updateLayout() {
        val uiManager = view.stage.uiManager
        val uiScale = uiManager.scale
        val padding = 4 * uiScale
        ball.x = (uiScale * 8 + ballWidth / 2).roundToInt().toFloat()
        ball.y = (ballWidth / 2).roundToInt().toFloat()
        infoLabel.x = (ball.x + ballWidth / 2 + padding).roundToInt().toFloat()
        infoLabel.y = (ball.y - infoLabel.getHeight() / 2).roundToInt().toFloat()
        setContentSize(ballWidth + padding * 2 + infoLabel.getWidth(), ballWidth + padding)
    }

    override fun start() {
        refreshSeason()
    }
}
