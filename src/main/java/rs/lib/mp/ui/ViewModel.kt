package rs.lib.mp.ui

/**
 * Base of the screens' view models: an AndroidX ViewModel, kept by its fragment or activity
 * across configuration changes. When its owner is gone for good the ViewModel is cleared, and
 * onDispose lets the subclass drop its listeners and cancel its tasks.
 */
abstract class ViewModel : androidx.lifecycle.ViewModel() {
    override fun onCleared() {
        onDispose()
    }

    protected open fun onDispose() {
    }
}
