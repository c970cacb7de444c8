/*
 * Keeps a grandma wandering on GrandmaActor's state queue: run queues a fixed opening, and each
 * time the queue runs dry onIdle adds one random command 14 until more than 60 seconds have
 * passed, then the leave sequence.
 */
package grandma

import app.core.DebugFlags
import app.core.Log2
import app.spine.SpineActor

class GrandmaWander(
    mood: MoodActor,
    actor: SpineActor,
    flags: Int = 0
) : GrandmaActor(
    id = "grandma_wander",
    moodActor = mood,
    actor = actor,
    depth = flags
) {

    /**
     * Pool for onIdle's command 14 argument; each idle picks one uniformly, and repeats are
     * allowed.
     */
    private val candidateStates = arrayOf(15, 11, 34, 8, 5, 1, 18, 41)

    override fun setState2(requestedState: Int, arg: Int) {
        if (DebugFlags.verboseLogging) if (isLogEnabled) Log2.logInfo("===" + actor.name + ".setState(" + getStateName(
            requestedState
        ) + ", " + arg + ")")
        // This class has no states of its own, so ids from 2000 upward are only stored.
        if (requestedState < 2000) {
            super.setState2(requestedState, arg)
            return
        }
        this.stateValue = requestedState
        this.stateArg = arg
    }

    override fun onIdle() {
        if (getElapsedTime() > 60f) {
            addCmd(14, 2)
            enqueueState(18)
            enqueueState(500)
            enqueueState(5)
        } else {
            val state = candidateStates.random()
            addCmd(14, state)
        }
    }

    override fun run() {
        // Flag 1 skips the entry states 18 and 501.
        if (!hasFlag(1)) {
            enqueueState(18)
            enqueueState(501)
        }
        addCmd(14, 8)
        addCmd(14, 1)
        addCmd(14, 0)
        addCmd(14, 2)
        super.run()
    }

    companion object
}
