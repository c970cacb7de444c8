package app.debug

import androidx.fragment.app.FragmentActivity
import app.main.YoWindow

/**
 * The screen that the notification and referrer handlers work for: its activity, and the
 * landscape window it shows.
 */
interface ActivityHost {
    fun getActivity(): FragmentActivity?

    fun getMainWindow(): YoWindow
}
