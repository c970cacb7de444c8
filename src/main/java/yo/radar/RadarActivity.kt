package yo.radar

import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import yo.app.R
import yo.radar.fragment.RadarFragment

/**
 * The radar on a screen of its own, as the launcher's radar shortcut opens it: one RadarFragment
 * that reads the intent's extras as its arguments.
 */
class RadarActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        container.id = R.id.fragment_container
        setContentView(container)
        // After a restore the fragment manager brings the fragment back itself.
        if (savedInstanceState == null) {
            val fragment = RadarFragment()
            fragment.arguments = intent.extras ?: RadarFragment.createBaseArguments()
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit()
        }
    }
}
