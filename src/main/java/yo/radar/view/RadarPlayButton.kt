/*
 * Image button that toggles between play and pause: a click dispatches playEvent or pauseEvent
 * according to the current state, then switches to the other state and its icon.
 */
package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton
import app.resources2.IconIds
import rs.lib.mp.event.EventDispatcher2

class RadarPlayButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatImageButton(context, attrs, defStyle) {

    private var actionState = ActionState.ACTION_PLAY

    enum class ActionState {
        ACTION_PLAY,
        ACTION_PAUSE
    }

    @JvmField
    var playEvent = EventDispatcher2()
    @JvmField
    var pauseEvent = EventDispatcher2()

    init {
        // The listener reads actionState when the click happens, and the setActionState call shows
        // the play icon before any click.
        setOnClickListener { handleAction(actionState) }
        setActionState(actionState)
    }

    private fun handleAction(action: ActionState) {
        when (action) {
            ActionState.ACTION_PAUSE -> {
                pauseEvent.dispatch()
                setActionState(ActionState.ACTION_PLAY)
            }

            ActionState.ACTION_PLAY -> {
                playEvent.dispatch()
                setActionState(ActionState.ACTION_PAUSE)
            }
        }
    }

    fun disable() {
        alpha = 0.5f
        isEnabled = false
    }

    fun enable() {
        alpha = 1.0f
        isEnabled = true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        playEvent.removeAll()
        pauseEvent.removeAll()
    }

    /**
     * Changes only the state and icon and dispatches neither event, so it can bring the button in
     * line with a state without triggering playEvent or pauseEvent.
     */
    fun setActionState(action: ActionState) {
        actionState = action
        val ico = when (action) {
            ActionState.ACTION_PAUSE -> IconIds.ic_pause
            ActionState.ACTION_PLAY -> IconIds.ic_play
        }
        setImageResource(ico)
    }

}
