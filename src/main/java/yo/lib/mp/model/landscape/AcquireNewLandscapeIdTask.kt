/*
 * Base for coroutine tasks on the Clock dispatcher that obtain a landscape id. A subclass sets id
 * and optionally landscapeName. A fixed finish callback then puts a LandscapeInfo, whose manifest
 * carries that name, into LandscapeInfoCollection. doStart refuses to run if the callback was
 * replaced.
 */
package yo.lib.mp.model.landscape

import app.log3.AppLog
import app.core.Clock
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.Task2
import app.util2.AppInitializer

/**
 * Acquires new landscape id and adds its info to the info collection.
 */
abstract class AcquireNewLandscapeIdTask : CoroutineTask(Clock.dispatcher) {
	var id: String? = null
	var landscapeName: String? = null
	private val finishCallback = Task2.OnFinishCallback {
		// If id is still null at finish, nothing is added.
		id?.let { updateInfoCollection(it) }
	}

	init {
		onFinishCallback = finishCallback
	}

	override fun doStart() {
		check(onFinishCallback == finishCallback) {
			"Do not override the finish callback"
		}
		super.doStart()
	}

	protected fun updateInfoCollection(landscapeId: String) {
		AppLog.info("added new landscape info for $landscapeId")
		AppInitializer.ensureInitialized()
		val m = LandscapeManifest()
		m.name = landscapeName
		val i = LandscapeInfo(landscapeId)
		i.setManifest(m)
		LandscapeInfoCollection.put(i)
	}
}
