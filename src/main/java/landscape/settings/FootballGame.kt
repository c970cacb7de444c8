/*
 * Runs a touch-driven ball-kicking mini game as an overlay that ticks on a 16 ms timer, tracks
 * score, lives and high score, and slides its widgets in and out. onStart builds the foot tracker,
 * starts the timer and spawns the first ball. Each tick then advances the ball and the spinning
 * life icons, and spawns a new ball once a scheduled time passes. Pointer events move the foot and
 * may kick the ball. onGoal and onBallLost update score and lives, and endGame shows the start and
 * share buttons for restartRound. onStop slides everything out, and onSetCallback holds the end
 * callback until those slides finish.
 */
package landscape.settings

import app.telemetry.Analytics
import app.theme.App
import base.Ticker
import app.flags.AppBuildInfo
import app.ui3.ContainerPart
import app.core.Clock
import gl.particles.Vector2
import i18n.Strings
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.random.Random
import app.landscape.ui2.AnimatedLabel
import promo.PromoAction
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DobSlideController
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.QuadShape
import rs.lib.mp.pixi.TextureBitmap
import app.scene.WeatherStage
import app.text2.TextField
import app.text2.TextFieldFactory
import app.time.Timer
import app.ui4.UiButton
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GameOptions

/**
 * The start and share buttons are created here but only added as children by endGame, while the
 * exit button, background, score board and high score text are added at once.
 */
class FootballGame(view: App) : Ticker(view) {
    private val background = QuadShape()
    private var ball: KickBall? = null
    internal lateinit var foot: BallTracker
    var scoreModel = QualityPreset()
    private lateinit var footRevealController: DobSlideController
    private val revealControllers = mutableListOf<DobSlideController>()
    private lateinit var timer: Timer
    private var lastTickTime = 0L
    private val scoreBoard: ContainerPart
    private val scoreText: TextField
    var uiScale: Float = 0f
    private val startButton: UiButton
    private val shareButton: UiButton
    private val startReveal: DobSlideController
    private val shareReveal: DobSlideController
    private var balls: Array<ImageHolder>
    private var endCallback: (() -> Unit)? = null
    /**
     * Count of slide animations still running before endCallback fires; -1 until onSetCallback
     * sets it to the number of reveal controllers.
     */
    private var pendingReveals = -1
    private var gameOver = false
    private var lives = 3
    /**
     * Absolute time in ms at which updateBalls spawns the next ball; -1 means no spawn is
     * scheduled.
     */
    private var nextRevealTime = -1L
    private var score = 0L
    private var highScore = 0L
    private val highScoreText: TextField
    private val exitButton: UiButton
    private var highScoreReached = false

    private val exitListener = object : ObjectEventListener<UiButton> {
        override fun onEvent(value: UiButton) {
            stop()
        }
    }

    private val startListener = object : ObjectEventListener<UiButton> {
        override fun onEvent(value: UiButton) {
            restartRound()
        }
    }

    private val shareListener = object : ObjectEventListener<UiButton> {
        override fun onEvent(value: UiButton) {
            // The share text is built in a block posted to the main thread rather than inside the
            // click handler.
            Clock.mainThread.post { shareScoreText() }
        }
    }

    init {
        val atlas = WeatherStage.instance.uiAtlas
        val stage = view.stage
        val validator = stage.uiManager
        uiScale = validator.scale
        isInteractive = true

        background.color = 0x222222
        background.alpha = 0.4f
        addChild(background)

        startButton = UiButton()
        startButton.setFocusOnStage(false)
        startButton.name = "game-button"
        startButton.setText(Strings.get("Start"))
        startButton.onClick.add(startListener)

        startReveal = DobSlideController(startButton)

        shareButton = UiButton()
        shareButton.setFocusOnStage(false)
        shareButton.name = "game-button"
        shareButton.setText(Strings.get("Share"))
        shareButton.validate()
        shareButton.onClick.add(shareListener)

        shareReveal = DobSlideController(shareButton)

        exitButton = UiButton()
        exitButton.setFocusOnStage(false)
        exitButton.name = "game-button"
        exitButton.setText(Strings.get("Exit"))
        exitButton.validate()
        exitButton.onClick.add(exitListener)
        addChild(exitButton)

        scoreBoard = ContainerPart()
        scoreBoard.name = "bottomLeft"
        val root = validator.requireRoot()
        val textFieldStyle = root.largeFontStyle
        var scoreText = TextFieldFactory.createTextField(textFieldStyle)
        scoreText.isInteractive = false
        scoreText.text = "0"
        scoreText.name = "score"
        scoreText.alignment = 0
        scoreText.color = 0xffffff
        this.scoreText = scoreText
        scoreBoard.addChild(scoreText)
        // Lays out three life icons in a row under the score text, each 8 * uiScale apart, and the
        // score board is then sized to hold one text line plus one icon row with padding.
        val pad = 8 * uiScale
        var x = 0f
        var imageHeight = 0f
        var ballImages = mutableListOf<ImageHolder>()
        for (i in 0 until 3) {
            val imageHolder = ImageHolder()
            val bitmapData = atlas.getRegion("soccer-ball")
            val image = TextureBitmap(bitmapData)
            // The pivot is set before scale changes to 0.4, so dividing by the current scale
            // centres the pivot on the unscaled texture.
            image.pivotX = image.width / 2 / image.scale
            image.pivotY = image.height / 2 / image.scale
            image.scale = 0.4f
            val imageWidth = image.width
            imageHeight = image.height
            ballImages.add(imageHolder)

            image.x = x + imageWidth / 2
            image.y = scoreText.height + imageHeight / 2 + pad

            image.rotation = (Random.nextFloat() * PI * 2).toFloat()
            x += imageWidth + pad
            scoreBoard.addChild(image)
            imageHolder.image = image
            // Spin rate per millisecond of tick time, randomised per icon to between 0.001 and
            // 0.0015, so a 16 ms tick turns an icon by about 0.016 to 0.024.
            imageHolder.threshold = 0.001f + Random.nextFloat() * 0.0005f
        }
        balls = ballImages.toTypedArray()
        scoreBoard.setSize(150 * uiScale, scoreText.height + pad + imageHeight + pad)
        // With the initial 3 lives this leaves the first two icons visible, because an icon shows
        // only while its index is below lives - 1.
        updateBallVisibility()

        addChild(scoreBoard)

        var highScoreText = TextFieldFactory.createTextField(textFieldStyle)
        highScoreText.isInteractive = false
        highScoreText.text = ""
        highScoreText.name = "score"
        highScoreText.alignment = 0
        highScoreText.color = 0xffffff
        highScoreText.scale = 0.6f

        this.highScoreText = highScoreText
        addChild(highScoreText)
    }

    private val motionListener = object : ObjectEventListener<PixiEvent> {
        override fun onEvent(value: PixiEvent) {
            // Action 0 moves the foot and marks the event consumed, action 2 only moves the foot,
            // and action 1 is ignored.
            value.stopped = false
            when (value.action) {
                0 -> consumePointer(value)
                1 -> ignorePointerMove(value)
                2 -> dragFoot(value)
            }
        }
    }

    private val timerListener = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            val now = Clock.currentTimeMs
            var dt = now - lastTickTime
            lastTickTime = now
            // For example, a 300 ms gap is advanced as one 16 ms step instead of nineteen, so the
            // ball does not jump after the app resumes.
            if (dt > 250) {
                // a long pause counts as a single frame
                dt = 16
            }
            if (dt <= 16) {
                updateBalls(dt)
            } else {
                // catch up in steps of about one frame
                val n = (dt / 16).toFloat().roundToInt()
                val h = dt / n
                for (i in 0 until n) {
                    updateBalls(h)
                }
            }
        }
    }

    override fun onStart() {
        val params = HashMap<String, String>()
        params["action"] = "start"
        Analytics.logEvent("game_football", params)
        // Entering game mode is posted to the main thread and skipped if the game or view has been
        // disposed by the time it runs.
        if (AppBuildInfo.isProduction()) {
            Clock.mainThread.post {
                if (isDisposed) return@post
                if (view.isDisposing) return@post
                view.winHandler.enterGameMode()
            }
        }

        val density = view.stage.uiManager.scale
        val atlas = WeatherStage.instance.uiAtlas

        // An intro label grows to three times its size over 5 seconds and names the 100-point goal
        // that onGoal treats as a win.
        var dialog = createDialog()
        dialog.scaleTarget = 3f
        dialog.duration = 5000
        dialog.label.text = Strings.format("Score {0} points", "100")
        dialog.start()

        background.alpha = 0.4f
        onMotion.add(motionListener)

        timer = Timer(16)
        // Seeding lastTickTime here keeps the first tick's dt small instead of measuring from
        // zero.
        lastTickTime = Clock.currentTimeMs
        timer.tick.add(timerListener)
        timer.start()

        val foot = TextureBitmap(atlas.getRegion("soccer-shoe"))
        foot.isInteractive = false
        addChild(foot)
        // The foot must be assigned before updateLayout below, because updateLayout calls
        // foot.trackPosition on this lateinit field.
        this.foot = BallTracker(this, foot)
        this.foot.radius = 15 * density
        foot.pivotX = foot.width / 2 / foot.scale
        foot.pivotY = this.foot.radius

        // This controller is kept separately and also added to revealControllers, so endGame and
        // restartRound can slide the foot alone.
        footRevealController = DobSlideController(this.foot.sprite)

        // The stored high score is read before updateScoreText, and endGame writes it back only
        // when a round beats it.
        highScore = GameOptions.Football.highScore
        updateScoreText()

        invalidate()
        updateLayout()

        spawnBall()

        // Every controller gets this game as its box and direction 1 so all widgets slide in
        // together; onStop reverses them with direction 2.
        revealControllers.add(DobSlideController(exitButton))
        revealControllers.add(DobSlideController(scoreBoard))
        revealControllers.add(DobSlideController(highScoreText))
        revealControllers.add(footRevealController)
        revealControllers.add(startReveal)
        revealControllers.add(shareReveal)
        revealControllers.forEach {
            it.box = this
            it.direction = 1
            it.start()
        }
    }

    override fun onStop() {
        // Button listeners are removed first, so no start, share or exit click can act while the
        // overlay slides out.
        endButtonsOff()

        if (AppBuildInfo.isProduction()) {
            Clock.mainThread.post {
                if (isDisposed) return@post
                view.winHandler.exitGameMode()
            }
        }

        timer.stop()
        timer.tick.remove(timerListener)

        // Setting paused makes onSetCallback wait for the slide-out animations below instead of
        // calling back at once.
        paused = true
        for (i in revealControllers) {
            i.direction = 2
            i.start()
        }
        onMotion.remove(motionListener)
        val ball = ball
        if (ball != null) {
            // The live ball is not one of revealControllers, so it gets its own one-off slide-out
            // that onSetCallback does not wait for.
            var ballReveal = DobSlideController(ball.sprite)
            ballReveal.box = this
            ballReveal.direction = 2 // go away
            ballReveal.start()
        }
    }

    private fun endButtonsOff() {
        startButton.onClick.remove(startListener)
        shareButton.onClick.remove(shareListener)
        exitButton.onClick.remove(exitListener)
    }

    override fun onSetCallback(callback: () -> Unit) {
        // When the game is not paused the callback runs at once; otherwise it waits until every
        // reveal controller has finished its slide.
        if (!paused) {
            callback()
            return
        }

        endCallback = callback
        pendingReveals = revealControllers.size
        revealControllers.forEach {
            // Controllers already idle count down immediately, and the rest count down once from a
            // one-shot listener, so the callback fires exactly when the last slide ends.
            if (!it.isSlideInProgress) onBallsReturned()
            else {
                it.eventDispatcher.addOnceListener(object : ObjectEventListener<Any?> {
                    override fun onEvent(value: Any?) {
                        onBallsReturned()
                    }
                })
            }
        }
    }

    private fun onBallsReturned() {
        pendingReveals--
        if (pendingReveals <= 0) {
            // Fires once pendingReveals reaches zero; endCallback is always set by onSetCallback
            // before any countdown starts.
            checkNotNull(endCallback).invoke()
        }
    }

    private fun ignorePointerMove(event: PixiEvent) {
    }

    private fun dragFoot(event: PixiEvent) {
        moveFoot(event)
    }

    private fun consumePointer(event: PixiEvent) {
        event.consumed = true
        moveFoot(event)
    }

    private fun moveFoot(event: PixiEvent) {
        // Pointer coordinates are converted from global to this overlay's local space in place,
        // reusing the same vector.
        val point = Vector2(event.x2, event.y2)
        globalToLocal(point, point)
        if (foot.isEnabled) {
            // Offsets scale with screen density so the foot sits up and left of the finger and
            // stays visible, with y offset four times the x offset.
            val dx = 0.1f * AppBuildInfo.densityDpi
            val dy = 0.4f * AppBuildInfo.densityDpi
            // x is clamped so at least a quarter of the foot's width stays inside the left and
            // right edges.
            val x = min(
                max(point.values[0] - dx, foot.sprite.width * 0.25f),
                width - foot.sprite.width * 0.25f
            )
            val y = min(max(point.values[1] - dy, 0f), height - foot.sprite.height * 0.25f)
            foot.trackPosition(x, y)
            val ball = ball
            // A kick is applied on any move while the foot's vertical velocity is below 0.5, which
            // includes upward motion with negative values.
            if (ball != null && foot.getVelocity().values[1] < 0.5) {
                ball.applyKickImpact()
            }
        }
    }

    private fun showWinMessage() {
        var widget = view.winHandler.createDialogBuilder()
        widget.setTitle(Strings.get("Football"))
        widget.setDescription(
            """
            ${Strings.get("You won!")}
            
            """.trimIndent()
        )
        // The ad-free reward line is added only for free licenses where ads are available,
        // matching the check endGame uses before granting the prize.
        if (YoModel.licenseManager.isFree() && YoModel.isAdsAvailable) {
            widget.setDescription(
                widget.getDescription() + "\n" + Strings.get("Your reward") + " - " + Strings.format("No advertising for {0} days", "7")
            )
        }
        widget.setIcon(PromoAction(Strings.get("OK")))
        widget.refresh()
    }

    private fun shareScoreText() {
        val message =
            "\u26BD " + Strings.get("Football") + ", " + Strings.get("High Score") + ": " + highScore + ", #" + Strings.get("YoWindow Weather") + " " + StoreUtil.getShortDownloadFreeUrl()
        // Sharing is skipped on the web build; the message is still built there.
        if (!AppBuildInfo.isWeb) {
            view.winHandler.share(Strings.get("YoWindow Weather"), message)
        }
    }

    private fun spawnBall() {
        val atlas = WeatherStage.instance.uiAtlas
        val image = TextureBitmap(atlas.getRegion("soccer-ball"))

        image.pivotX = image.width / 2 / image.scale
        image.pivotY = image.height / 2 / image.scale
        val ball = KickBall(this, image)
        image.isInteractive = false
        // The ball starts at half its texture width as base scale, and setTargetScale then uses
        // the current level's duration from scoreModel.
        ball.baseScale = image.width / 2
        ball.setScale(ball.baseScale)
        val dx = width * 0.01f
        // The ball starts at the top edge, 1 percent of the width left or right of centre, chosen
        // with equal odds.
        var targetX = if (Random.nextFloat() < 0.5f) -dx else dx
        targetX += width / 2
        ball.setX(targetX)
        ball.setY(0f)
        addChild(ball.sprite)
        ball.setTargetScale(scoreModel.duration)
        this.ball = ball
    }

    internal fun onBallLost(ball: KickBall) {
        val oldBall = this.ball
        if (oldBall != null) {
            // The current ball is reset and removed no matter which ball was passed in, and this
            // runs even after game over.
            oldBall.reset()
            removeChild(oldBall.sprite)
            this.ball = null
        }
        if (gameOver) {
            return
        }
        // Lives go down before the sound choice, so the last life plays a different sound and ends
        // the game instead of scheduling a new ball.
        lives--
        updateBallVisibility()
        if (lives > 0) {
            // Picks one of two gasp sounds at random, with suffix 1 or 2.
            val ouch = "man_gasp-0" + ((Random.nextFloat() * 2).toInt() + 1)
            playSound(ouch, 1f, 0f)
        } else {
            playSound("bus_ouch", 1f, 0f)
        }
        if (lives > 0) {
            // The next ball appears about one second later, when updateBalls sees the time pass.
            nextRevealTime = Clock.currentTimeMs + 1000
        } else {
            endGame()
        }
    }

    private fun endGame() {
        gameOver = true
        val params = HashMap<String, String>()
        params["level"] = "" + scoreModel.level
        Analytics.logEvent("game_football_lost", params)
        // The level goes back to 1 at game over, so the next round starts at the first level's
        // ball timing.
        scoreModel.applyLevel(1)
        if (score > highScore) {
            highScore = score
            // The new high score is saved on the main thread, and the one-time prize needs a score
            // above 100, a free license, available ads and no earlier grant.
            Clock.mainThread.post {
                var levels = GameOptions.Football
                levels.highScore = highScore
                var yoModel = YoModel
                if (
                    score > 100L
                        && yoModel.licenseManager.isFree()
                        && YoModel.isAdsAvailable
                        && !levels.isPrizeGranted
                ) {
                    levels.isPrizeGranted = true
                    yoModel.licenseManager.resetTrialStart()
                    showWinMessage()
                }
            }
        }
        var dialog = createDialog()
        dialog.duration = 2000
        dialog.label.text = Strings.get("Game Over")
        dialog.start()
        highScoreText.text = Strings.get("High Score") + " " + highScore
        // The high score label stays hidden while no high score has been recorded.
        var visible = highScore != 0L
        highScoreText.isVisible = visible
        if (visible) {
            var pad = 4 * uiScale
            highScoreText.x = width / 2f
            highScoreText.y = height - pad
            highScoreText.pivotX = highScoreText.width / 2f
            highScoreText.pivotY = highScoreText.height
        }
        foot.setEnabled(false)
        footRevealController.direction = 2
        footRevealController.start()
        // The buttons are added on the first game over only, and validated each time so their size
        // is current for the layout below.
        if (startButton.parent == null) addChild(startButton)
        startButton.validate()
        if (shareButton.parent == null) addChild(shareButton)
        shareButton.validate()
        invalidate()
        updateLayout()

        shareReveal.direction = 1
        shareReveal.start()

        startReveal.direction = 1
        startReveal.start()
    }

    private fun restartRound() {
        gameOver = false
        // The round resets score and lives, but highScoreReached is not cleared here, and the
        // score label only changes on the next goal.
        score = 0L

        var dialog = createDialog()
        dialog.label.text = Strings.get("Start")
        dialog.start()

        lives = 3
        updateBallVisibility()
        highScoreText.isVisible = false

        shareReveal.direction = 2
        shareReveal.start()

        startReveal.direction = 2
        startReveal.start()

        // The foot returns to bottom centre before it is enabled and slides back in.
        foot.trackPosition(width / 2f, height - foot.sprite.height)
        foot.setEnabled(true)
        footRevealController.direction = 1
        footRevealController.start()
        // The first ball of the new round spawns about one second later, through updateBalls.
        nextRevealTime = Clock.currentTimeMs + 1000
    }

    private fun updateBalls(dt: Long) {
        // The ball advances by the tick slice first, then a due spawn runs, then the life icons
        // spin in proportion to dt.
        ball?.update(dt)
        val t = Clock.currentTimeMs
        if (nextRevealTime != -1L && nextRevealTime < t) {
            nextRevealTime = -1L
            spawnBall()
        }
        for (k in balls.indices) {
            val imageHolder = balls[k]
            if (!imageHolder.image.isVisible) continue
            imageHolder.image.rotation = imageHolder.image.rotation + imageHolder.threshold * dt
        }
    }

    private fun updateBallVisibility() {
        for (i in 0 until 3) {
            // Icons show lives left minus the ball in play: 3 lives show 2 icons, 1 life shows
            // none.
            balls[i].image.isVisible = i < lives - 1
        }
    }

    private fun createDialog(): AnimatedLabel {
        val stage = view.stage
        // Each label is a new AnimatedLabel centred in the overlay, and callers set text, duration
        // or scale before start.
        val dialog = AnimatedLabel(stage.uiManager.requireRoot(), this)

        dialog.posX = width / 2f
        dialog.posY = height / 2f
        return dialog
    }

    private fun updateScoreText() {
        scoreText.text = "" + score
    }

    fun onGoal() {
        // Score 100 shows the win text, and otherwise the first goal that beats a nonzero stored
        // high score shows the high score text.
        score++
        var dialogText: String? = null
        if (score == 100L) {
            dialogText = Strings.get("You won!")
            val params = HashMap<String, String>()
            params["action"] = "prize_score"
            Analytics.logEvent("game_football", params)
        } else if (score > highScore && highScore != 0L && !highScoreReached) {
            highScoreReached = true
            dialogText = Strings.get("High Score")
        }
        updateScoreText()
        // Every tenth goal raises the level and retimes the ball; the score number is shown only
        // when nothing else is, so score 100 still shows the win text.
        if (score % 10 == 0L) {
            dialogText = dialogText ?: ("" + score)
            scoreModel.applyLevel(scoreModel.level + 1)
            // A goal on a multiple of ten needs a ball in play, because checkNotNull throws
            // otherwise.
            checkNotNull(ball).setTargetScale(scoreModel.duration)
        }
        if (dialogText != null) {
            var dialog = createDialog()
            dialog.scaleTarget = 5f
            dialog.label.text = dialogText
            dialog.start()
            playSound("bus_applause", 1f, 0f)
        }
    }

    fun playSound(name: String, volume: Float, x: Float) {
        // Returns silently when no sound handle is available.
        val sm = view.screen.landscapeController.context.getSoundHandle() ?: return
        // normalized to -1...1
        val pan = if (x.isNaN()) 0f else (x / width) * 2 - 1
        sm.startSound("core/" + name, (1 * volume), pan, 0)
    }

    override fun updateLayout() {
        background.setSize(width, height)
        val exitButton = exitButton
        // Top buttons are pushed down by the view's top inset and rounded to whole pixels.
        var displayPadding = view.insets.top
        val pad = 8f
        exitButton.x = (pad * uiScale).roundToInt().toFloat()
        exitButton.y = (pad * uiScale + displayPadding).roundToInt().toFloat()
        shareButton.validate()
        shareButton.x = (width - shareButton.width - pad * uiScale).roundToInt().toFloat()
        shareButton.y = (displayPadding + pad * uiScale).roundToInt().toFloat()
        // The start button is centred horizontally and sits 40 * uiScale above the bottom edge.
        startButton.x = (width / 2f) - (startButton.width / 2f)
        startButton.y = height - startButton.height - 40 * uiScale

        scoreBoard.x = 10 * uiScale
        scoreBoard.y = height - scoreBoard.height

        val bottomPad = 4 * uiScale
        highScoreText.x = width / 2f
        highScoreText.y = height - bottomPad
        // Pivot at bottom centre, so the high score label stays centred just above the bottom edge
        // whatever its text length.
        highScoreText.pivotX = highScoreText.width / 2f
        highScoreText.pivotY = highScoreText.height
        // Every layout pass also moves the foot back to bottom centre, which is why the foot must
        // exist before updateLayout runs.
        foot.trackPosition(width / 2f, height - foot.sprite.height)
    }

    companion object {
    }
}
