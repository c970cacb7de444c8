package thread

import app.util2.AppInitializer

/** The caller must be off the main thread (file and document reads); a wrong thread is reported. */
fun requireNotMainThread() = AppInitializer.assertWorkerThread()
