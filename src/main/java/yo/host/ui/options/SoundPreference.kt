/*
 * Shows a volume slider that plays a looping rain preview while the user drags it. Grabbing the
 * slider starts the preview, each progress change sets the sound manager's volume to progress/100,
 * and releasing stops the rain and reports the final progress to the change listener. The
 * preference list can rebind the row to a different slider view, so the last value is kept in
 * savedProgress and restored onto the new slider.
 */
package yo.host.ui.options

import app.sound.LoopingSound
import app.sound.SoundManager
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView

import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

import app.android.ContextExtensions.getThemeColors

import f5.AndroidSoundManager

import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener

import yo.app.R

import views.ViewUtils

class SoundPreference : Preference {
    private var soundNameView: TextView? = null
    private var savedProgress: Int = 0
    private var seekBar: SeekBar? = null
    /**
     * Created on first use. rainPlayer is built on top of it, so the first touch of rainPlayer
     * also creates this manager.
     */
    private val soundPlayer by lazy { AndroidSoundManager(context, "sound") }
    private var isPreviewing: Boolean = false
    private val rainPlayer: LoopingSound by lazy {
        SoundManager.create(
            soundPlayer,
            "core/rain_universal.ogg",
        )
    }

    /**
     * Releasing the slider passes currentProgress, an Int, to the listener, and that is the only
     * place this class reports a change.
     */
    private val seekBarListener: SeekBar.OnSeekBarChangeListener =
        object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                applySeekBarVolume()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                rainPlayer.start()
                playSoundPreview()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                rainPlayer.stop()
                onPreferenceChangeListener?.onPreferenceChange(this@SoundPreference, currentProgress)
            }
        }
    private val volumeListener = object : ObjectEventListener<Any?> {
        override fun onEvent(eventObject: Any?) {
            onVolumeChanged(eventObject as Event)
        }

        private fun onVolumeChanged(event: Event) {
            rainPlayer.stop()
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context) : super(context)

    /**
     * Maps progress to a volume fraction, so a progress of 40 becomes 0.4f. checkNotNull throws if
     * no slider is bound, and both callers run only once one is.
     */
    private fun applySeekBarVolume() {
        val volumeValue = checkNotNull(seekBar).progress / 100F
        soundPlayer.setVolume(volumeValue)
    }

    /**
     * The rain loop is always set to 0.6; the slider changes only soundPlayer's volume.
     */
    private fun playSoundPreview() {
        isPreviewing = true
        applySeekBarVolume()
        rainPlayer.volume = 0.6f
        rainPlayer.start()
    }

    /**
     * Stops the rain only once a preview has run. onDetached calls this so the loop stops when the
     * preference is detached.
     */
    fun stopSoundPreview() {
        if (isPreviewing) {
            rainPlayer.stop()
        }
    }

    override fun onDetached() {
        super.onDetached()
        stopSoundPreview()
    }

    /**
     * Before taking the new view, the previous slider's progress is saved and its listener
     * cleared, so an old recycled slider cannot report into this preference. For example, a slider
     * left at 40 hands 40 to the new one.
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val view = holder.itemView
        val seekBar = this.seekBar
        if (seekBar != null) {
            savedProgress = seekBar.progress
            seekBar.setOnSeekBarChangeListener(null)
        }
        this.seekBar = view.findViewById<View>(R.id.seekBar) as SeekBar
        this.seekBar?.apply {
            progress = savedProgress
            setOnSeekBarChangeListener(seekBarListener)
            setOnKeyListener(::consumeKey)
        }

        // The name view gets the title, and on Android 12 or later the device DayNight accent
        // color, then it is hidden.
        soundNameView = view.findViewById<View>(R.id.soundName) as TextView
        soundNameView?.apply {
            setText(title)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setTextColor(
                    getThemeColors(
                        context,
                        android.R.style.Theme_DeviceDefault_DayNight,
                        intArrayOf(android.R.attr.colorAccent)
                    ).top
                )
            }
            ViewUtils.setVisible(this, false)
        }
    }

    /**
     * Gives the live slider value when a slider is bound, and savedProgress otherwise.
     */
    val currentProgress: Int
        get() = seekBar?.progress ?: savedProgress

    fun setSavedProgress(progress: Int) {
        if (savedProgress == progress) {
            return
        }
        savedProgress = progress
    }

    /**
     * Unlike setSavedProgress, this also moves a bound slider, which fires onProgressChanged and
     * applies the volume, and then plays the preview. It does neither when the slider is unbound
     * or already at that value.
     */
    fun setProgress(progress: Int) {
        setSavedProgress(progress)
        val seekBar = this.seekBar ?: run {
            return
        }
        if (seekBar.progress == progress) {
            return
        }
        seekBar.progress = progress
        playSoundPreview()
    }
}

private fun consumeKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
    // Key events are left to the default handling
    return false
}
