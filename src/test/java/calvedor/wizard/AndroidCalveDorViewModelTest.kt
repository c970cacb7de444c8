package calvedor.wizard

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.RsError
import yo.lib.mp.model.server.ml.SkyMaskInferenceServerTask

@RunWith(RobolectricTestRunner::class)
class AndroidCalveDorViewModelTest {

    /**
     * After a second inference task has started (the sky detection run again), its failure shows
     * one error, and its later success (a retry that worked) shows none.
     */
    @Test
    fun aFailureOfTheSecondTaskShowsOneErrorAndItsSuccessNone() {
        val model = AndroidCalveDorViewModel()
        val shown = ArrayList<AndroidCalveDorViewModel.ViewEvent>()
        model.getErrorEvents().add<AndroidCalveDorViewModel.ViewEvent> { shown.add(it) }
        model.onInferenceTaskStart.dispatch(SkyMaskInferenceServerTask(ByteArray(1)))
        model.onInferenceTaskStart.dispatch(SkyMaskInferenceServerTask(ByteArray(1)))

        model.lastTaskError.apply(RsError("error", "No connection"))
        assertEquals(listOf(AndroidCalveDorViewModel.ViewEvent.ShowTaskError("No connection")), shown)

        model.lastTaskError.apply(null)
        assertEquals(1, shown.size)
    }
}
