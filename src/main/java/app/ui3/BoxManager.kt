/*
 * Batches invalidated boxes and validates them later on the stage thread. scheduleValidation
 * records a box in a pending set and invalidates one lazily created ControlledFunction whose
 * function is validateAllBoxes. That method takes the whole set, climbs from each box to its
 * topmost box ancestor and walks that subtree. Every box the walk visits is removed from the set,
 * so boxes sharing a tree are handled once. Both scheduleValidation and validateAllBoxes require
 * the stage's thread and throw on any other.
 */
package app.ui3

import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.thread.ControlledFunction
import app.telemetry.CrashReporting

class BoxManager(
    private val stage: PixiStage,
) {
    /**
     * Created on the first schedule and dropped by cancelValidation, so the next schedule builds a
     * fresh one.
     */
    private var validateJob: ControlledFunction? = null
    /**
     * Null between batches. validateAllBoxes detaches it before looping, so boxes scheduled during
     * validation land in a new set.
     */
    private var pendingBoxes: HashSet<ContainerPart>? = null

    // Walks up while the parents are boxes and returns the topmost one
    private fun findTopBox(source: ContainerPart): ContainerPart {
        var parent: DisplayObjectContainer? = source
        var result: ContainerPart = source
        while (parent != null) {
            parent = parent.parent
            // The climb stops at the first parent that is not a box, so a box above a plain
            // container is not reached.
            if (parent is ContainerPart) {
                result = parent
                continue
            }
            break
        }
        return result
    }

    private fun validateAllBoxes() {
        if (!stage.threadController.isCurrentThread()) {
            throw RuntimeException("Bad thread")
        }
        var boxes = pendingBoxes
        if (boxes == null) return
        pendingBoxes = null
        val count = boxes.size
        // Caps the loop at 200 passes and reports and breaks when the cap is hit.
        var loops = 200
        while (boxes.isNotEmpty()) {
            val box = boxes.iterator().next()
            boxes.remove(box)
            val topContainer = findTopBox(box)
            validateBoxTree(boxes, topContainer)
            loops--
            val loopCount = 200 - loops
            // Reports on every pass once the pass number exceeds the starting size plus 30, e.g.
            // from pass 36 when 5 boxes were pending.
            if (loopCount > (count + 30)) {
                CrashReporting.recordException(IllegalStateException("RsBoxManager.validateAllControls(), too many iterations, count=${loopCount}, startCount=${count}"))
            }
            // Warns once, at the 100th pass.
            if (loops == 100) {
                Log2.warn("looping")
            }
            if (loops == 0) {
                CrashReporting.recordException(IllegalStateException("RsBoxManager.validateAllBoxes(), infinite loop, after ${200} attempts, terminated"))
                break
            }
        }
    }

    private fun validateBoxTree(set: HashSet<ContainerPart>, container: ContainerPart) {
        // Removed first, even when the checks below end the walk, so validateAllBoxes does not
        // pick this box again.
        set.remove(container)
        val t: Float = Clock.now().toFloat()
        // Disposed, already valid or off-stage boxes end the walk here, and their children are not
        // visited.
        if (container.isDisposed) return
        if (!container.isInvalid()) return
        if (!container.isOnStage) return
        // Validation itself is scheduleRender on the box; the debug timing below logs only when
        // the clock advanced.
        container.scheduleRender()
        if (DebugFlags.isDebug) {
            val dt = Clock.now() - t
            if (dt > 0) {
                Log2.info("box.validate(), name=$container $dt")
            }
        }
        val size = container.getChildren().size
        for (i in 0 until size) {
            val child = container.getChildAt(i)
            if (child is ContainerPart) {
                validateBoxTree(set, child)
            }
        }
    }

    /**
     * Drops the job only; the pending set is kept, and the next scheduled run picks it up.
     */
    fun cancelValidation() {
        validateJob?.dispose()
        validateJob = null
    }

    /**
     * From any other thread than the stage's, it records the renderer name and both thread
     * controllers as crash keys, then throws.
     */
    fun scheduleValidation(box: ContainerPart) {
        val stage = stage
        if (stage.threadController.isCurrentThread()) {
            var validateJob = validateJob
            if (validateJob == null) {
                validateJob = ControlledFunction(::validateAllBoxes, "RsBoxManager.validateAllBoxes()")
                this.validateJob = validateJob
            }
            var pendingBoxes = pendingBoxes
            if (pendingBoxes == null) {
                pendingBoxes = HashSet()
                this.pendingBoxes = pendingBoxes
            }
            pendingBoxes.add(box)
            // The job's function is validateAllBoxes, which drains every box in the set.
            validateJob.invalidate()
        } else {
            Log2.info("before the crash")
            val crashReporting = CrashReporting
            crashReporting.setStringKey("stage.renderer.name", stage.renderer.name)
            crashReporting.setStringKey("currentThreadController", Clock.currentThreadController().toString())
            crashReporting.setStringKey("mainThreadController", Clock.mainThreadController().toString())
            throw IllegalStateException("Thread mismatch")
        }
    }
}
