package landscapeui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Makes the landscape organizer's view models (app.pritavan.PritaVanViewModel and the others it
 * is asked for), each through its no-argument constructor. One factory is shared.
 */
class OrganizerModelFactory private constructor() : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T = modelClass.getConstructor().newInstance()

    companion object {
        private val instance = OrganizerModelFactory()

        @JvmStatic
        fun getInstance(): OrganizerModelFactory = instance
    }
}
