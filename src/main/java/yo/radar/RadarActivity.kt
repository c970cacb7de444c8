package yo.radar

import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import app.activity.BaseHostActivity
import app.startup.Host
import yo.app.R
import yo.radar.fragment.RadarFragment

/**
 * The radar on a screen of its own, as the launcher's radar shortcut opens it: one RadarFragment
 * that reads the intent's extras as its arguments, placed once the host has loaded.
 */
class RadarActivity : BaseHostActivity(Host.startupGate, R.id.fragment_container) {
    override fun initHostContent(savedInstanceState: Bundle?) {
        val container = FrameLayout(this)
        container.id = R.id.fragment_container
        setContentView(container)
    }

    override fun createFragment(bundle: Bundle?): Fragment {
        val fragment = RadarFragment()
        fragment.arguments = intent.extras ?: RadarFragment.createBaseArguments()
        return fragment
    }
}
