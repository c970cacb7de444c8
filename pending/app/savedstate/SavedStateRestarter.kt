package app.savedstate

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistry

class SavedStateRestarter private constructor(
    private val owner: SavedStateOwner
) {

    private val savedStateRegistryController = SavedStateRegistry()
    private var restarted = false

    fun getSavedStateRegistry(): SavedStateRegistry {
        return savedStateRegistryController
    }

    /**
     * Must run while the owner is still INITIALIZED, otherwise it throws.
     */
    fun performRestarter() {
        val lifecycle = owner.lifecycle
        val state = lifecycle.currentState
        if (state != Lifecycle.State.INITIALIZED)
            throw IllegalStateException("Restarter must be created only during owner's initialization stage")

        // The Recreator observer is registered before the registry attaches to the lifecycle.
        lifecycle.a(Recreator(owner))
        savedStateRegistryController.performAttach(lifecycle)
        restarted = true
    }

    fun performRestore(savedBundle: Bundle?) {
        // Attaches lazily on first restore, which then also needs the owner to be INITIALIZED.
        if (!restarted)
            performRestarter()

        val lifecycle = owner.lifecycle
        val state = lifecycle.currentState
        // Restoring is rejected once the owner has reached STARTED or later.
        if (state.isAtLeast(Lifecycle.State.STARTED))
            throw IllegalStateException("performRestore cannot be called when owner is $state")

        savedStateRegistryController.f(savedBundle)
    }

    fun saveState(outBundle: Bundle) {
        savedStateRegistryController.g(outBundle)
    }

    companion object {
        @JvmStatic
        fun create(owner: SavedStateOwner): SavedStateRestarter {
            return SavedStateRestarter(owner)
        }
    }
}
