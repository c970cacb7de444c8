/*
 * Pairs two walkers by putting each in the other's barrierGroup and routing each walker's
 * completion to an abstract thinking callback. Any event from either walker calls refreshLinks;
 * subclasses supply the two callbacks.
 */
package app.telvario

import app.landscape4.CharacterWalker as ScriptSpineBase

abstract class TelvaRio(private val spineA: ScriptSpineBase, private val spineB: ScriptSpineBase) {

    init {
        // Clearing both groups first drops any earlier links before the pair is joined.
        spineA.barrierGroup.clear()
        spineB.barrierGroup.clear()
        spineA.barrierGroup.add(spineB)
        spineB.barrierGroup.add(spineA)
        spineA.onComplete = this::thinkingA
        spineB.onComplete = this::thinkingB
        spineA.eventSignal.addListener {
            refreshLinks()
        }
        spineB.eventSignal.addListener {
            refreshLinks()
        }
        spineA.reset()
        spineB.reset()
        spineA.setState2(3, 0)
        spineB.setState2(3, 0)
    }

    /**
     * For each walker whose clearCallbackIf accepts this link's callback, removes the partner from
     * its barrierGroup and resets that walker to the starting state.
     */
    fun refreshLinks() {
        if (spineA.clearCallbackIf(this::thinkingA)) {
            spineA.barrierGroup.remove(spineB)
            spineA.reset()
            spineA.setState2(3, 0)
        }
        if (spineB.clearCallbackIf(this::thinkingB)) {
            spineB.barrierGroup.remove(spineA)
            spineB.reset()
            spineB.setState2(3, 0)
        }
    }

    abstract fun thinkingA(s: ScriptSpineBase)
    abstract fun thinkingB(s: ScriptSpineBase)

}
