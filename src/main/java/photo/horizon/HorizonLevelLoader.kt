/*
 * Finds a horizon point in a photo's mask bitmap on a background coroutine and stores it as the
 * horizon level of the landscape manifest's default view. doRun runs the scan and keeps the result
 * in horizonPoint, and doFinish reads that field afterwards, so doRun must come first. The scan
 * reads the mask's pixels once and looks for the first nonzero pixel along sampled rows or
 * columns. The direction depends on the default view's rotation. Mask coordinates are multiplied
 * by photoData.sampleSize before they are written. With no hit, doFinish falls back to half the
 * photo height, and only when no level is set yet.
 */
package photo.horizon

import android.graphics.Point
import app.core.Clock
import app.log2.AppLogger
import photo.PhotoData
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent

class HorizonLevelLoader (private val photoData: PhotoData) : CoroutineTask(Clock.dispatcher) {
    companion object
    /**
     * Written by doRun and read by doFinish; null means the mask was missing or no nonzero pixel
     * was found.
     */
    private var horizonPoint: Point? = null

    private fun detectHorizonLevel(): Point? {
        // No mask means no detection, and doFinish then takes its fallback path.
        if (photoData.mask == null) return null

        AppLogger.logInfo("HorizonLevelFromMaskLoader", "detectHorizonLevel:")
        val mask = checkNotNull(photoData.mask)
        val width = mask.width
        var height = mask.height
        val size = width * height
        // Read all mask pixels at once
        val pixels = IntArray(width * height)
        mask.getPixels(pixels, 0, width, 0, 0, width, height)
        val topLeft = Point()
        var xStep = width / 10
        var yStep = 0
        // For rotation 90 or 270 the scan samples every height/10-th row and steps one column at a
        // time. Otherwise it samples every width/10-th column; with width 100 that gives columns
        // 0, 10, …, 90.
        if (getViewRotation() / 90 % 2 != 0) {
            yStep = height / 10
            xStep = 1
        }
        var detected = false
        var i = 0
        if (getViewRotation() == 90) {
            // Scan sampled rows from the right edge towards the last hit
            var lastX = 0
            var y = 0
            while (y < height) {
                var x = width - 1
                // Each later row scans leftward only down to one column right of the previous hit,
                // so the recorded point can only move right.
                val stopX = lastX + 1
                if (stopX <= x) {
                    while (true) {
                        i++
                        if (pixels[y * width + x] != 0) {
                            topLeft.y = y
                            topLeft.x = x
                            lastX = x
                            detected = true
                            break
                        }
                        if (topLeft.x != 0 && topLeft.x == x || x == stopX) {
                            break
                        }
                        x--
                    }
                }
                y += yStep
            }
        } else if (getViewRotation() == 180) {
            // Scan sampled columns from the top edge
            var x = 0
            while (x < width) {
                for (y in 0 until height) {
                    i++
                    if (pixels[y * width + x] != 0) {
                        topLeft.y = y
                        topLeft.x = x
                        // Shrinking height limits later columns to rows above the previous hit, so
                        // the point can only move up. The range is rebuilt for each column, so the
                        // new bound takes effect on the next column.
                        height = y
                        detected = true
                        break
                    }
                    if (topLeft.y != 0 && topLeft.y == y) {
                        break
                    }
                }
                x += xStep
            }
        } else if (getViewRotation() == 270) {
            // Scan sampled rows from the left edge
            var maxX = width
            var y = 0
            while (y < height) {
                for (x in 0 until maxX) {
                    i++
                    if (pixels[y * width + x] != 0) {
                        topLeft.y = y
                        topLeft.x = x
                        // Later rows only scan columns left of the previous hit, so the point can
                        // only move left.
                        maxX = x
                        detected = true
                        break
                    }
                    if (topLeft.x != 0 && topLeft.x == x) {
                        break
                    }
                }
                y += yStep
            }
        } else {
            // Scan sampled columns from the bottom edge towards the last hit
            var lastY = 0
            var x = 0
            while (x < width) {
                // Starts five rows above the bottom edge and walks up, stopping one row below the
                // previous hit, so each later hit lies lower in the image.
                var y = height - 5
                val stopY = lastY + 1
                if (stopY <= y) {
                    while (true) {
                        i++
                        if (pixels[y * width + x] != 0) {
                            topLeft.y = y
                            topLeft.x = x
                            lastY = y
                            detected = true
                            break
                        }
                        if (topLeft.y != 0 && topLeft.y == y || y == stopY) {
                            break
                        }
                        y--
                    }
                }
                x += xStep
            }
        }

        // Compares the pixels actually visited with the full pixel count, width times height.
        AppLogger.logInfo("HorizonLevelFromMaskLoader", "detectHorizonLevel: horizonDetected=%b, iterations=%d instead of %d", detected, i, size)
        if (!detected) {
            return null
        }
        return topLeft
    }

    private fun getViewRotation(): Int {
        val info = checkNotNull(photoData.landscapeInfo)
        val view = info.manifest.defaultView
        return view.rotation
    }

    /**
     * Detected case: the manifest is copied, edited, then set back and applied. The fallback edits
     * the live default view directly.
     */
    override fun doFinish(e: TaskEvent) {
        if (horizonPoint == null) {
            val info = checkNotNull(photoData.landscapeInfo)
            val view = info.manifest.defaultView
            if (!view.isHorizonLevelSet()) {
                // Photo height 600 with sampleSize 2 gives level 600.
                view.setHorizonLevel(checkNotNull(photoData.photo).height / 2 * photoData.sampleSize)
            }
            return
        }
        val info = checkNotNull(photoData.landscapeInfo)
        val manifest = info.manifest.copy()
        val view = manifest.defaultView
        view.setHorizonLevel(horizonPoint!!.y * photoData.sampleSize)
        val mask = checkNotNull(photoData.mask)
        val width = mask.width
        val height = mask.height
        // Rotations 90, 180 and 270 overwrite the y-based level set just above.
        if (getViewRotation() == 90) {
            val w = width - 1
            // One column past the hit, capped at the last column: x 99 in a width-100 mask gives
            // 99 × sampleSize.
            view.setHorizonLevel((horizonPoint!!.x + 1).coerceAtMost(w) * photoData.sampleSize)
        } else if (getViewRotation() == 180) {
            // Measured from the bottom edge, one row above the hit: height 200 and y 50 give 151 ×
            // sampleSize.
            view.setHorizonLevel((height - 0.coerceAtLeast(horizonPoint!!.y - 1)) * photoData.sampleSize)
        } else if (getViewRotation() == 270) {
            // Measured from the right edge in the same way: width 100 and x 10 give 91 ×
            // sampleSize.
            view.setHorizonLevel((width - 0.coerceAtLeast(horizonPoint!!.x - 1)) * photoData.sampleSize)
        }
        info.setManifest(manifest)
        info.apply()
    }

    override fun doRun() {
        horizonPoint = detectHorizonLevel()
        AppLogger.logInfo("HorizonLevelFromMaskLoader", "loadInBackground: detected=%b", horizonPoint != null)
    }
}
