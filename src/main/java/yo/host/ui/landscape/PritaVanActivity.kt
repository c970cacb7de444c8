/*
 * The organizer view model is obtained from the fragment through LandscapeViewModelFactory on two
 * paths: a fragment already in the placeholder is bound in initHostContent, and a fragment built
 * in createFragment is bound when it fires its signal. Binding sets the model's onResult, which
 * sets this activity's result and finishes it.
 */
package yo.host.ui.landscape

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.activity.BaseHostActivity
import app.pritavan.PritaVanViewModel
import app.base2.LandscapeIntents
import rs.lib.mp.event.ObjectEventListener
import app.startup.Host
import yo.app.R
import yo.lib.mp.model.ui.PritaVanResult

/**
 * Hosts PritaVanFragment and turns the organizer view model's result into this
 * activity's result, then finishes.
 */
class PritaVanActivity : BaseHostActivity(Host.startupGate, R.id.fragment_placeholder) {
    private var viewModel: PritaVanViewModel? = null

    override fun initHostContent(bundle: Bundle?) {
        setContentView(R.layout.landscape_organizer_activity)
        // A fragment restored by the fragment manager is bound here, because the signal listener
        // below is only added to fragments built in createFragment.
        val existing = supportFragmentManager.findFragmentById(R.id.fragment_placeholder)
        if (existing != null) {
            bindFragment(existing)
        }
    }

    override fun createFragment(bundle: Bundle?): Fragment {
        val fragment = PritaVanFragment()
        fragment.arguments = intent.extras
        // The fragment sends itself through this signal, and binding then scopes the view model to
        // that fragment.
        fragment.fragmentSignal.addListener(object : ObjectEventListener<Fragment> {
            override fun onEvent(value: Fragment) {
                handleFragment(value)
            }
        })
        return fragment
    }

    private fun handleFragment(fragment: Fragment) {
        bindFragment(fragment)
    }

    private fun bindFragment(fragment: Fragment) {
        val owner = fragment
        val provider = ViewModelProvider(owner, LandscapeViewModelFactory.getInstance())
        val vm = provider.get(PritaVanViewModel::class.java)
        // Each bind overwrites onResult, so a model that survives a configuration change calls the
        // current activity rather than an earlier one.
        vm.onResult = { result -> handleResult(result) }
        viewModel = vm
    }

    private fun handleResult(result: PritaVanResult) {
        finishWithResult(result)
    }

    private fun finishWithResult(result: PritaVanResult) {
        val intent = Intent()
        LandscapeIntents.putResultExtras(result, intent)
        setResultAndFinish(mapResultCode(result), intent)
    }

    /**
     * A result code of 10 becomes RESULT_OK (-1) and 11 becomes RESULT_CANCELED (0). Any other
     * code, such as 3, passes through unchanged.
     */
    private fun mapResultCode(result: PritaVanResult): Int {
        return when (result.resultCode) {
            10 -> RESULT_OK
            11 -> RESULT_CANCELED
            else -> result.resultCode
        }
    }

    protected fun setResultAndFinish(resultCode: Int, intent: Intent) {
        setResult(resultCode, intent)
        finish()
    }
}
