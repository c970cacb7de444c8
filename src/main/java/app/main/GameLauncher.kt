/*
 * Runs at most one Ticker game over the home screen and locks the screen's hud and eventBox while
 * it plays. startGame attaches the game and listens for its finish event. gameFinishedListener
 * unlocks the screen and hands disposeAction to the game, and that action removes the view and
 * clears game. isStarting changes and changeSignal dispatches happen in Clock posts, so observers
 * see them one tick later.
 */
package app.main

import base.Ticker
import app.log3.AppLog
import app.core.Clock
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import app.theme.App

open class GameLauncher(val view: App) {
    var game: Ticker? = null
        get() = field
        protected set

    var isStarting: Boolean = false

    @JvmField
    var changeSignal = EventDispatcher()

    private val gameFinishedListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            val homeView = view.screen

            homeView.hud.isEnabled = true
            homeView.eventBox.isEnabled = true

            // The game is disposed only when it calls this callback. Until then game stays set,
            // and startGame keeps refusing to start another game.
            checkNotNull(game).setCallback(disposeAction)

            Clock.get().post {
                isStarting = false
                changeSignal.dispatch(null)
            }
        }
    }

    private val disposeAction: () -> Unit = {
        view.screen.removeGameView()
        checkNotNull(game).dispose()
        game = null
    }

    fun startGameIfReady() : Boolean {
        Clock.get().flush()
        if (!view.screen.isLoaded()) return false
        view.tasks.post {
            if (view.isPaused()) return@post
            val ticker = game ?: return@post
            if (!ticker.paused) {
                ticker.stop()
            }
        }
        return isStarting
    }

    fun startGame(game: Ticker) {
        view.tasks.flush()

        if (this.game != null || isStarting) {
            AppLog.warn("Game is not null")
            return
        }

        this.game = game
        val homeView = view.screen

        homeView.hud.isEnabled = false
        homeView.eventBox.isEnabled = false
        homeView.addGame(game)
        game.getEvents().addEventListener(gameFinishedListener)
        game.start()
        homeView.refresh()
        Clock.get().post {
            isStarting = true
            changeSignal.dispatch(null)
        }
    }
}
