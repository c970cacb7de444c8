package yo.tv

/**
 * Reloads the weather of the fragment's stage controller (the window's App) when invoked.
 */
internal class ReloadAction(private val fragment: TvFragment) : () -> Unit {
    override fun invoke() {
        fragment.win.glView.loadWeather()
    }
}
