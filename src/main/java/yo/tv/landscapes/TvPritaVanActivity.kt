/*
 * Hosts the TV landscape organizer fragment and returns the fragment's result to the caller. The
 * fragment receives the launching intent's extras. Once it signals ready, or at once if one is
 * already in the container, the activity subscribes to the activity-scoped view model's result
 * callback. That callback packs the result into an intent, sets RESULT_OK and finishes.
 */
package yo.tv.landscapes

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import app.pritavan.PritaVanViewModel
import app.base2.LandscapeIntents
import app.landscape.organizer.TvPritaVanFragment
import rs.lib.mp.event.EventListeners
import app.startup.Host
import v4.Logger
import app.activity.BaseFragmentActivity
import yo.app.R
import yo.host.ui.landscape.LandscapeViewModelFactory

class TvPritaVanActivity : BaseFragmentActivity(
    asyncResources = Host.startupGate,
    fragmentContainerId = R.id.fragment_container,
) {
    override fun setupContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.tv_landscape_organizer_activity)
        Logger.log("TvPritaVanActivity", "doCreate: %s", intent)

        // When a fragment is already in the container, observe the result here instead of relying
        // on onReady.
        if (supportFragmentManager.findFragmentById(R.id.fragment_container) != null) {
            observeResult()
        }
    }

    override fun createFragment(savedInstanceState: Bundle?): TvPritaVanFragment =
        TvPritaVanFragment().apply {
            arguments = intent.extras
            onReady.add(
                EventListeners.create<Any?> {
                    observeResult()
                }
            )
        }

    private fun observeResult() {
        val viewModel = ViewModelProvider(this, LandscapeViewModelFactory.create())[PritaVanViewModel::class.java]
        viewModel.onResult = {
            val resultIntent = Intent()
            LandscapeIntents.putResultExtras(it, resultIntent)
            setResult(RESULT_OK, resultIntent)
            finish()
        }
    }
}
