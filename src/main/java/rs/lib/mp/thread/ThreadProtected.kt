/*
 * Ties an object to a thread controller and an optional seal. assertThread checks access against
 * the controller, and assertSeal rejects changes once sealed unless they run inside modifySealed.
 * Children added with addInterThreadChild copy the parent's protection, seal and modify state, and
 * later protection, seal and modify changes are pushed down to them.
 */
package rs.lib.mp.thread

import app.core.Clock

/**
 * Important abstraction to control access from within threads.
 * If you use via via child protection, addInterThreadChild(), you should know what you are doing.
 */
abstract class ThreadProtected {
    private var isModifyingSealed: Boolean = false

    var threadController: ThreadController?

    private val children = mutableListOf<ThreadProtected>()

    // for seal
    private var sealed: Boolean = false

    fun isSealed() = sealed

    var isThreadProtected: Boolean = true
        set(value) {
            field = value
            children.forEach {
                it.isThreadProtected = value
            }
        }

    constructor() {
        // Falls back to the main controller when the constructing thread has none registered.
        threadController = Clock.currentThreadController() ?: Clock.mainThreadController()
    }

    constructor(threadController: ThreadController?) {
        this.threadController = threadController
    }

    private fun updateSealed(value: Boolean) {
        isModifyingSealed = value
        assertThread()
        children.forEach {
            it.updateSealed(value)
        }
    }

    protected fun addInterThreadChild(child: ThreadProtected) {
        child.isThreadProtected = isThreadProtected
        child.sealed = sealed
        child.updateSealed(isModifyingSealed)
        children.add(child)
    }

    protected fun assertSeal() {
        if (sealed && !isModifyingSealed) throw IllegalStateException("sealed")
    }


    fun assertThread() {
        if (!isThreadProtected) return
        val tc = threadController ?: return
        // The check is skipped when the object is sealed or the calling thread has no controller,
        // so only a thread with its own, different controller fails.
        if (sealed) return
        if (Clock.currentThreadController() == null) return
        tc.assertThread()
    }


    fun modifySealed(f: () -> Unit) {
        updateSealed(true)
        f()
        updateSealed(false)
    }

    protected fun removeInterThreadChild(child: ThreadProtected) {
        check(children.remove(child))
    }

    fun seal() {
        children.forEach { it.seal() }
        sealed = true
    }


}
