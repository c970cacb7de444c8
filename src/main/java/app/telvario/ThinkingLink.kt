/*
 * Supplies the two callbacks of the paired link, each queuing a fixed alternating series of addCmd
 * and addAction calls on its walker.
 */
package app.telvario

import app.grandpa.GrandpaBenchScene
import grandma.GrandmaBench
import app.landscape4.CharacterWalker as ScriptSpineBase

class ThinkingLink(spineA: ScriptSpineBase, spineB: ScriptSpineBase) : TelvaRio(spineA, spineB) {
    /**
     * Throws IllegalStateException unless the completed walker is a GrandpaBenchScene.
     */
    override fun thinkingA(s: ScriptSpineBase) {
        check(s is GrandpaBenchScene)
        s.addCmd(2002, 23)
        s.addAction(21)
        s.addCmd(2002, 24)
        s.addAction(21)
        s.addCmd(2002, 25)
        s.addAction(21)
        s.addCmd(2002, 26)
        s.addAction(20)
    }

    override fun thinkingB(s: ScriptSpineBase) {
        // Throws IllegalStateException unless the completed walker is a GrandmaBench.
        check(s is GrandmaBench)

        s.addCmd(2000, 3)
        s.addAction(21)
        s.addCmd(2000, 4)
        s.addAction(21)
        s.addCmd(2000, 5)
        s.addAction(21)
        s.addCmd(2000, 6)
        s.addAction(20)
    }

}
