package app.quasarel

/**
 * Posted to the main queue once the renderer is active again: resumes the GL surface that
 * doStopContent paused, unless the window was disposed in the meantime.
 */
class ContentStartTask(private val host: QuasaRelBase) : () -> Unit {
    override fun invoke() {
        if (host.isDisposed) return
        host.glSurfaceStage.glSurfaceView.onResume()
    }
}
