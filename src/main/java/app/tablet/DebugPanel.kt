/*
 * Builds a debug panel of round buttons, adds it to the screen HUD, and shows it only while the
 * debug panel option and the verbose logging flag are both on. subscribe registers a listener on
 * option changes and checks visibility once on the main thread clock. Each later change reposts
 * toggleDebugPanel, which builds the panel the first time it must appear and otherwise just shows
 * or hides it. The buttons play sounds named from a wrapping theme index, send single-key commands
 * to the landscape or toggle landscape playback. unsubscribe detaches the listener and disposes
 * the sound pool made with the panel.
 */
package app.tablet

import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import rs.lib.mp.task.Task2
import app.layout.ContainerLayout
import app.layout.VerticalLayout
import app.main.YoWindow
import app.sound.SoundManager
import app.sound.SoundPoolFactory
import app.theme.App
import app.ui4.UiButton
import text.CharClass
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.ui.LayoutContainer
import landscape2.Landscape
import landscape2.LandscapeView2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions

class DebugPanel(private val rootView: App) {
    /**
     * Option changes are not handled inline: they are reposted to rootView.tasks, and each one
     * checks visibility again.
     */
    private val optionsListener = ObjectEventListener<Any?> {
        rootView.tasks.post {
            toggleDebugPanel()
        }
    }
    /**
     * Stays null until the panel first has to be shown; after that the same container is hidden
     * and shown again, not rebuilt.
     */
    var panel: LayoutContainer? = null
        private set
    /**
     * Created only along with the panel, so sounds requested before then are dropped by the safe
     * call in playSound.
     */
    private var soundEngine: SoundManager? = null
    /**
     * One-based index kept within 1..themeCount by nextTheme and previousTheme.
     */
    private var themeIndex = 1
    private val themeName = "thunder"
    private val themeCount = 5
    private val model: YoWindow
        get() = rootView.win

    val landscape: Landscape
        get() = rootView.screen.landscape

    private fun nextTheme() {
        themeIndex++
        if (themeIndex > themeCount) themeIndex = 1
        playThemeSound()
    }

    private fun togglePlay() {
        // The cast throws ClassCastException if the landscape's parent is not a LandscapeView2.
        val lv2 = landscape.parent as LandscapeView2
        lv2.isPlay = !lv2.isPlay
    }

    private fun previousTheme() {
        themeIndex--
        if (themeIndex < 1) themeIndex = themeCount
        playThemeSound()
    }

    private fun pressKeyQ() {
        sendKey("q")
    }

    private fun toggleDebugPanel() {
        val screen = rootView.screen
        // The panel is shown only when the debug option is on and the debug flag is set
        val isVisible = DebugOptions.isPanelVisible && DebugFlags.verboseLogging
        // Visibility is read before posting, but the panel is built, attached and invalidated on
        // the screen's thread controller.
        screen.threadController.post {
            val currentPanel = panel
            if (isVisible) {
                var shownPanel = currentPanel
                // First time shown: build the panel, create the sound pool and add the panel to
                // the HUD once.
                if (shownPanel == null) {
                    shownPanel = buildPanel()
                    panel = shownPanel
                    soundEngine = SoundPoolFactory.createPool(model.soundManager.manager)
                    screen.hud.addChild(shownPanel)
                }
                shownPanel.isVisible = true
                screen.invalidate()
            } else if (currentPanel != null) {
                currentPanel.isVisible = false
                screen.invalidate()
            }
        }
    }

    private fun sendKey(key: String) {
        // The landscape is looked up when the task runs, not when the key is sent.
        val task = { rootView.screen.landscape.handleCommand(key) }
        rootView.tasks.post(task)
    }

    private fun playThemeSound() {
        val soundPrefix = "yolib"
        val soundName = "$soundPrefix/$themeName"
        // Name is the yolib prefix and theme name, a dash, the index passed through
        // CharClass.padTwoDigits, then a fixed "11" suffix.
        val name = soundName + "-" + CharClass.padTwoDigits(themeIndex) + "11"
        playSound(name, 1f)
    }

    private fun playCoreSound() {
        val soundPrefix = "core"
        val soundName = "$soundPrefix/$themeName"
        // Same pattern under the core prefix, without the trailing suffix.
        val name = soundName + "-" + CharClass.padTwoDigits(themeIndex)
        playSound(name, 1f)
    }

    private fun playSound(name: String, volume: Float, pan: Float = 0f) {
        // The name is logged even when no sound pool exists yet.
        Log2.logInfo(name)
        soundEngine?.startSound(name, volume, pan, 0)
    }

    private fun pressKeyW() {
        sendKey("w")
    }

    private fun playTheme() {
        playThemeSound()
    }

    private fun playCoreSoundAction() {
        playCoreSound()
    }

    private fun previousThemeAction() {
        previousTheme()
    }

    private fun createRoundButton(action: () -> Unit): UiButton {
        val button = UiButton()
        button.name = "round-button"
        button.initialize()
        button.iconAlign = 1
        // Casts the event to UiButton before calling the action, which ignores the button, so an
        // event of any other type throws.
        button.onClick.add(object : ObjectEventListener<Any> {
            fun onClick(e: UiButton) = action()
            override fun onEvent(e: Any) = onClick(e as UiButton)
        })
        return button
    }

    private fun buildPanel(): LayoutContainer {
        val screen = rootView
        val stage = screen.stage
        val scale = stage.uiManager.scale
        // Vertical stack holding two horizontal button rows.
        val root = LayoutContainer(VerticalLayout().apply {
            setCrossAlignment(7)
        }).apply { name = "Debug Panel" }
        // Spacing and padding follow the UI scale: at scale 2 the gap is 10 and the padding 8.
        val gap = 5 * scale
        val pad = 4 * scale
        val row1 = LayoutContainer(ContainerLayout().apply {
            setItemSpacing(gap)
            setPadding(pad)
            setMainAlignment(7)
        })
        root.addChild(row1)
        // Row one: a and b play the theme and core sounds, c and d step the theme down and up, p
        // toggles playback.
        val playButton = createRoundButton(::playTheme)
        playButton.ensureLabel().text = "a"
        row1.addChild(playButton)
        val debugButton = createRoundButton(::playCoreSoundAction)
        debugButton.ensureLabel().text = "b"
        row1.addChild(debugButton)
        val previousThemeButton = createRoundButton(::previousThemeAction)
        previousThemeButton.ensureLabel().text = "c"
        row1.addChild(previousThemeButton)
        val nextThemeButton = createRoundButton(::nextThemeAction)
        nextThemeButton.ensureLabel().text = "d"
        row1.addChild(nextThemeButton)
        val playPauseButton = createRoundButton(::togglePlay)
        playPauseButton.ensureLabel().text = "p"
        row1.addChild(playPauseButton)
        val row2 = LayoutContainer(ContainerLayout().apply {
            setItemSpacing(gap)
            setPadding(pad)
            setMainAlignment(7)
        })
        root.addChild(row2)
        // Row two sends the q, w and e commands to the landscape.
        val qButton = createRoundButton(::pressKeyQ)
        qButton.setText("q")
        row2.addChild(qButton)
        val wButton = createRoundButton(::pressKeyW)
        wButton.setText("w")
        row2.addChild(wButton)
        val eButton = createRoundButton(::pressKeyE)
        eButton.setText("e")
        row2.addChild(eButton)
        return root
    }

    private fun nextThemeAction() {
        nextTheme()
    }
    private fun pressKeyE() {
        sendKey("e")
    }

    fun subscribe() {
        // Registration and the first visibility check both run on the main thread clock.
        Clock.mainThreadInstance().post {
            YoModel.options.onChange.add(optionsListener)
            toggleDebugPanel()
        }
    }

    fun unsubscribe() {
        // Removal is posted to the main thread, while the sound pool is disposed at once on the
        // calling thread.
        Clock.mainThreadInstance().post {
            YoModel.options.onChange.remove(optionsListener)
        }
        soundEngine?.dispose()
    }
}
