package app.ui4

import app.flags.AppBuildInfo
import app.flags.Flags
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener

class PerformanceMonitor : UiButton() {
    companion object

    private var compact = false

    private var fps: Int = 0

    private var monitorName = "NanoMonitor"

    private val statsListener: StatsListener

    private val controlListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            onControl(e as Event)
        }

        private fun onControl(e: Event) {
            val parent = parent
            // Size changes invalidate a parent control so it can redo its layout around the new
            // text size.
            if (parent != null && parent is BaseControl) {
                parent.invalidate()
            }
        }
    }

    init {
        isInteractive = true
        name = "nano-monitor"
        statsListener = StatsListener()
    }

    /**
     * Runs after every rendered frame but rebuilds the text only when the frame rate changes.
     */
    private val renderFrameListener: () -> Unit = {
        val renderer = requireStage().renderer
        val newFps = renderer.fps
        if (fps != newFps) {
            fps = newFps
            updateText()
        }
    }

    private val refreshListener2 = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            updateText()
        }
    }

    private fun updateText() {
        val renderer = requireStage().renderer
        val batches = renderer.batchCount
        val quadCount = renderer.batchSize

        // Zero fps shows "?", as no frame rate has been measured yet.
        var fpsTxt = "FPS " + if (fps == 0) "?" else "" + fps
        if (!compact) {
            val flags = Flags
            fpsTxt += "\n"
            fpsTxt += "Draw count: $batches" + "\n"
            fpsTxt += "Quad count: $quadCount" + "\n"
            // Byte counts are turned into whole megabytes by integer division, so the
            // floor-to-hundredths steps below leave the values unchanged.
            val totalMb = flags.totalBytes / 1024L / 1024L
            val freeMb = flags.freeBytes / 1024L / 1024L
            val maxMb = flags.maxBytes / 1024L / 1024L
            fpsTxt += "Memory: ${Math.floor((totalMb - freeMb).toDouble() * 100.0) / 100.0}/${Math.floor(maxMb.toDouble() * 100.0) / 100.0} MB" + "\n"
            fpsTxt += "Total: ${Math.floor(
                renderer.memoryUsageMb + AppBuildInfo.timestamp / 1024L / 1024L + Math.floor((flags.totalBytes / 1024L / 1024L).toDouble())
            ) * 100.0 / 100.0} MB"
        }

        text = fpsTxt
    }

    override fun doStageAdded() {
        super.doStageAdded()
        onSizeChanged.addEventListener(controlListener)
        // Each listener added here is removed in doStageRemoved, so re-adding to a stage never
        // registers it twice.
        requireStage().renderer.postRenderEvent.add(renderFrameListener)
        onClick.addEventListener(statsListener)
        updateText()
    }

    override fun doStageRemoved() {
        onSizeChanged.removeEventListener(controlListener)
        requireStage().renderer.postRenderEvent.remove(renderFrameListener)
        onClick.removeEventListener(statsListener)
        super.doStageRemoved()
    }

    /**
     * The name is kept in a local field instead of being passed on to the base class.
     */
    override fun setName(value: String) {
        monitorName = value
    }

    override fun getName(): String {
        return monitorName
    }

    class StatsListener : ObjectEventListener<Any?> {
        fun onEvent(e: UiButton) {
            handleStats(e)
        }

        override fun onEvent(e: Any?) {
            onEvent(e as UiButton)
        }

        /**
         * A click refreshes the shared flag values; the memory figures show the new values on the
         * next text update.
         */
        private fun handleStats(e: UiButton) {
            Flags.refresh()
        }
    }

}
