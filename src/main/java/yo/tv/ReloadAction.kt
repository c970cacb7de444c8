package yo.tv

/**
 * Reloads the fragment's stage controller when invoked.
 */
internal class ReloadAction(private val fragment: TvFragment) : () -> Unit {
    override fun invoke() {
        fragment.win.requestReload()
    }
}
