/*
 * No-argument action that pauses the host stage's GL surface view.
 */
package app.quasarel

class PauseAction(private val host: QuasaRelBase) : () -> Unit {
    override fun invoke() {
        host.glSurfaceStage.glSurfaceView.onPause()
    }
}
