/*
 * Checks that PritaVanViewModel.onAddClick publishes one AddButtonsState whose dialog is visible
 * and lists only the enabled add sources. The organizer params enable the camera and disable open,
 * and browse is enabled on the model itself. The resulting item ids must be 0 and 2.
 */
package app.pritavan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import params.LandscapeOrganizerParams
import yo.activity.setUpMainThread
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.ServerLocationInfo
import yo.lib.mp.model.options.Options

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class PritaVanViewModelTest {

    /**
     * The add button publishes a shown menu holding only the sources the organizer was opened
     * with: here camera and browse, not photos.
     */
    @Test
    fun addClickPublishesMenuOfEnabledSources() {
        setUpMainThread()
        // Fresh Options are put on YoModel before the view model is created.
        YoModel.options = Options()

        val model = PritaVanViewModel()
        val params = LandscapeOrganizerParams()
        params.isOpenCameraEnabled = true
        params.isOpenEnabled = false
        params.locationInfo = LocationInfo(ServerLocationInfo())
        model.updateOrganizerParams(params)
        model.isBrowseEnabled = true
        val published = ArrayList<AddButtonsState>()
        // The observer is attached before the click, so single() asserts that exactly one state
        // was published and that the click published it.
        model.addButtonsState.observe { published.add(it) }

        model.onAddClick()

        val dialog = published.single().dialogState
        assertTrue(dialog.visible)
        assertEquals(listOf(0, 2), dialog.items!!.map { it.id })
    }
}
