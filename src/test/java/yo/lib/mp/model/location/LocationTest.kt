/*
 * Checks that a home change applied through the location manager reaches a Location selected as
 * "#home" as a delta with its home flag set. The steps run in order: register the main thread
 * controller, finish the load task, start the manager, select, then listen.
 */
package yo.lib.mp.model.location

import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.thread.ThreadControllerRegistry
import yo.activity.idleUntil
import yo.activity.setUpMainThread
import yo.lib.mp.model.YoModel

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class LocationTest {
    @Test
    fun settingTheHomeReachesTheHomeLocationAsAHomeChange() {
        setUpMainThread()
        // The start registers the main thread's controller as the main thread's own, where this location lives.
        ThreadControllerRegistry.registerController(ThreadControllerRegistry.mainThreadController, Looper.getMainLooper().thread)
        val manager = YoModel.locationManager
        manager.loadTask!!.start()
        idleUntil { manager.loadTask == null }
        manager.start()
        // A Location bound to this manager, with "test" as its second argument.
        val location = Location(manager, "test")
        var selected = false
        // The selection completes asynchronously, and the callback sets the flag the next line
        // waits for.
        location.mainSelect("#home", Runnable { selected = true })
        idleUntil { selected }
        val deltas = mutableListOf<LocationDelta>()
        // Added after selection, so only deltas from the home change are collected.
        location.onChange.add(ObjectEventListener<DeltaEvent> { deltas.add(it.delta as LocationDelta) })
        manager.setFixedHomeId("2640729")
        // Both calls are made before waiting: set the fixed home, then apply it.
        manager.apply()
        // Waits for either a home or an all delta, but the assertion below accepts only home.
        idleUntil { deltas.any { it.home || it.all } }
        assertTrue(deltas.any { it.home })
    }
}
