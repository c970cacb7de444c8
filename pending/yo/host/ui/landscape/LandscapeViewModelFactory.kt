package yo.host.ui.landscape

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.pritavan.PritaVanViewModel
import landscapeui.OrganizerModelFactory

/**
 * Routes PritaVanViewModel to OrganizerModelFactory; any other class needs a public
 * no-argument constructor, or newInstance throws.
 */
class LandscapeViewModelFactory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return when {
            modelClass == PritaVanViewModel::class.java -> {
                OrganizerModelFactory.getInstance().create(modelClass) as T
            }
            else -> modelClass.getConstructor().newInstance()
        }
    }

    companion object {
        /**
         * One shared factory, created on first use; lazy's default mode makes that creation
         * thread-safe.
         */
        private val lazyInstance = lazy { LandscapeViewModelFactory() }
        fun getInstance(): LandscapeViewModelFactory = lazyInstance.value

        /** The shared factory, as the organizer's callers ask for it. */
        fun create(): LandscapeViewModelFactory = getInstance()
    }
}
