package app.landscape.organizer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.activity.BaseCardFragment
import yo.app.R
import yo.lib.mp.model.YoModel

/**
 * Hosts PritaVanFragment2 as a child fragment inside a TV-specific layout and forwards
 * its own arguments to it.
 */
class TvPritaVanFragment : BaseCardFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (YoModel.toForceFullScreenActivities) {
            // add the immersive flag to the current system UI visibility
            @Suppress("DEPRECATION") val uiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE
            // The flag is ORed into the existing visibility so that flags set elsewhere are kept;
            // assigning it alone would clear them.
            requireActivity().window.decorView.systemUiVisibility =
                requireActivity().window.decorView.systemUiVisibility or uiVisibility
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val childFragment = PritaVanFragment2().also {
            it.arguments = arguments
        }
        // replace() rather than add(), so a second onViewCreated does not stack another child over
        // the first.
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, childFragment).commit()
    }

    override fun createView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.tv_landscape_organizer_fragment, container, false)
    }
}
