/*
 * Wraps a SavedStateRegistryController for an owner and guards the lifecycle stage in which a
 * restore may run. performRestarter must happen while the owner is INITIALIZED. performRestore
 * triggers it on first use, then refuses to run once the owner has reached STARTED, and only after
 * that hands the bundle to the controller. saveState passes straight through to the controller.
 */
package app.savedstate

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

class SavedStateRestarter private constructor(
    private val owner: SavedStateRegistryOwner
) {

    private val savedStateRegistryController = SavedStateRegistryController.create(owner)
    /**
     * Lets performRestore skip the INITIALIZED check after performRestarter has succeeded once.
     */
    private var restarted = false

    fun getSavedStateRegistry(): SavedStateRegistry {
        return savedStateRegistryController.savedStateRegistry
    }

    fun performRestarter() {
        val lifecycle = owner.lifecycle
        val state = lifecycle.currentState
        if (state != Lifecycle.State.INITIALIZED)
            throw IllegalStateException("Restarter must be created only during owner's initialization stage")

        // The controller registers the Recreator observer and attaches the registry to the
        // lifecycle when it restores.
        restarted = true
    }

    /**
     * The first call runs performRestarter, so it throws unless the owner is still INITIALIZED.
     * Later calls only need the owner to be below STARTED.
     */
    fun performRestore(savedBundle: Bundle?) {
        if (!restarted)
            performRestarter()

        val lifecycle = owner.lifecycle
        val state = lifecycle.currentState
        if (state.isAtLeast(Lifecycle.State.STARTED))
            throw IllegalStateException("performRestore cannot be called when owner is $state")

        savedStateRegistryController.performRestore(savedBundle)
    }

    fun saveState(outBundle: Bundle) {
        savedStateRegistryController.performSave(outBundle)
    }

    companion object {
        @JvmStatic
        fun create(owner: SavedStateRegistryOwner): SavedStateRestarter {
            return SavedStateRestarter(owner)
        }
    }
}
