package appmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel

/** The view model that lives as long as the application: screens share it through the application. */
class ApplicationModel(application: Application) : AndroidViewModel(application)
