package landscapeui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.pritavan.PritaVanViewModel

/**
 * Makes the landscape organizer's view model for the screens that show it; one shared factory.
 */
class OrganizerModelFactory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        require(modelClass == PritaVanViewModel::class.java) { "Unexpected view model $modelClass" }
        @Suppress("UNCHECKED_CAST")
        return PritaVanViewModel() as T
    }

    companion object {
        private val instance = OrganizerModelFactory()

        @JvmStatic
        fun getInstance(): OrganizerModelFactory = instance
    }
}
