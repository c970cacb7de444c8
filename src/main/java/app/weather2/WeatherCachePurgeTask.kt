/*
 * Deletes cached weather JSON files whose last modification is more than a week old (604,800,000
 * ms), leaving other files and newer entries in place. A missing directory, or listFiles returning
 * null because the path is not a readable directory, ends the run without deleting anything.
 */
package app.weather2

import java.io.File
import rs.lib.mp.task.CoroutineTask
import app.core.Clock
import app.core.Log2
import yo.lib.mp.model.weather.WeatherManager

class WeatherCachePurgeTask : CoroutineTask(Clock.getDefault()) {
    override fun doRun() {
        Log2.debug("WeatherCachePurgeTask", "doRun")
        val cacheDirectory = File(WeatherManager.weatherCachePath)
        if (!cacheDirectory.exists()) return
        val files = cacheDirectory.listFiles(::isJsonFile) ?: return
        Log2.info("WeatherCachePurgeTask", "run: " + files.size + " files found")
        for (file in files) {
            if (System.currentTimeMillis() - file.lastModified() > WEEK_MILLIS) {
                file.delete()
                Log2.info("WeatherCachePurgeTask", "run: removing ${file.name}")
            }
        }
    }

    companion object {
        private val WEEK_MILLIS: Long = 7L * 24L * 60L * 60L * 1000L

        private fun isJsonFile(file: File): Boolean {
            return file.name.endsWith(".json")
        }
    }
}
