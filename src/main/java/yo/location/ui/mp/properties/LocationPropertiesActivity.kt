/*
 * Hosts a LocationPropertiesFragment in the locationPropertiesContent view and gives the base
 * class async access to YoModel.
 */
package yo.location.ui.mp.properties

import android.os.Bundle
import app.activity.BaseHostActivity
import app.location3.LocationPropertiesFragment
import app.permission.LayoutIds
import app.permission.ViewIds
import yo.lib.mp.model.YoModel

class LocationPropertiesActivity : BaseHostActivity(YoModel.buildAsyncAccess(), ViewIds.locationPropertiesContent)  {

    override fun initHostContent(savedInstanceState: Bundle?) {
        setContentView(LayoutIds.locationPropertiesActivity)
    }

    override fun createFragment(savedInstanceState: Bundle?): LocationPropertiesFragment {
        val fragment = LocationPropertiesFragment()
        // The launching intent's extras become the fragment's arguments; this is null when the
        // intent carries no extras.
        val args = intent.extras
        fragment.arguments = args
        return fragment
    }

    companion object
}
