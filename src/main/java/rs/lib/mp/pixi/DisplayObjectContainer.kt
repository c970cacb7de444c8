/*
 * Keeps an ordered list of child display objects and passes tree-wide state down to them.
 * Attaching a child sets its parent and stage root, marks its cached world alpha, clip rect,
 * transform and visibility invalid, and refreshes its enabled state and color transform. The
 * invalidate methods recurse but stop at any node already marked invalid, except when a forced
 * transform invalidation is requested. Frame updates, hit tests, disposal and color transforms all
 * run through the children list in index order. Most mutating calls first run
 * threadController.checkThread(), so they are meant to run on the owning thread.
 */
package rs.lib.mp.pixi

import color.ColorTransform
import app.core.Log2

open class DisplayObjectContainer : DisplayObject() {

    @JvmField val children = ArrayList<DisplayObject>()
    /**
     * Reused snapshot of children for frameUpdate, so children can add or remove siblings during
     * their own update without disturbing the loop.
     */
    private val childrenTemp = ArrayList<DisplayObject>()
    private var isReported = false
    /**
     * The array the compositeColorTransform getter returns. It may be this object's own transform,
     * the parent's array itself, or the combined buffer.
     */
    private var lastColorTransform: FloatArray? = null

    init {
        // A bare container draws nothing; TextureBitmap turns this back on.
        isRenderable = false
    }

    /**
     * The child is detached from its old parent first, and that removeChild throws if the old
     * parent does not list it. The parent link is set before the invalidations so world values are
     * recomputed against this container, and the child is appended at the end.
     */
    open fun addChild(child: DisplayObject) {
        if (!isReported) {
            isReported = true
        }

        val oldParent = child.parent
        if (oldParent != null) {
            oldParent.removeChild(child)
        }
        child.parent = this
        child.invalidateWorldAlpha()
        child.invalidateWorldClipRect()
        child.invalidateWorldTransform(true)
        child.invalidateWorldVisible()
        child.updateWorldEnabled()
        child.updateColorTransform()

        child.stageRoot = stage
        children.add(child)
        child.afterAdded()
    }

    open fun addChildAt(child: DisplayObject, index: Int) {
        threadController.checkThread()
        // -1 means append, and size is also accepted as an append position.
        if (index < -1 || index > children.size) {
            throw IndexOutOfBoundsException()
        }

        val oldParent = child.parent
        // Moving within the same container only reorders the list and skips the invalidations and
        // afterAdded.
        if (oldParent === this) {
            children.remove(child)
            // After the remove the list is one shorter, so index >= size appends. Index 3 in a
            // list of 4 becomes an append once the child is out.
            if (index == -1 || index >= children.size) children.add(child) else children.add(index, child)
            return
        }

        if (oldParent != null) {
            oldParent.removeChild(child)
        }

        if (index == -1 || index == children.size) children.add(child) else children.add(index, child)
        child.parent = this
        child.invalidateWorldAlpha()
        child.invalidateWorldClipRect()
        child.invalidateWorldTransform(true)
        child.invalidateWorldVisible()
        child.updateWorldEnabled()
        child.updateColorTransform()
        child.stageRoot = stageRoot
        child.afterAdded()
    }

    open fun removeChild(child: DisplayObject) {
        threadController.checkThread()

        val i = children.indexOf(child)
        // Removing a child that is not in this container throws.
        if (i == -1) throw RuntimeException("child not found, child=" + child + ", this=" + this)

        child.parent = null
        if (child.stageRoot != null) {
            child.stageRoot = null
        }

        children.removeAt(i)
        child.afterRemoved()
    }

    override fun dispose() {
        if (isDisposed) {
            Log2.l("DisplayObjectContainer() Attempt to dispose for the second time, name=" + name)
            return
        }

        doBeforeChildrenDispose()

        // The loop ends only if each child's dispose takes it out of children. Disposing from the
        // end means no elements shift along the way.
        while (children.isNotEmpty()) {
            children.last().dispose()
        }

        super.dispose()
    }

    /**
     * dispose children, but leaves this container disposable
     */
    fun disposeChildren() {
        threadController.checkThread()
        // The count is captured up front and children[0] is disposed each pass, with an early exit
        // once the list is empty.
        val n = children.size
        for (i in 0 until n) {
            if (children.size == 0) {
                break
            }
            val c = children[0]
            c.dispose()
        }
    }

    protected open fun doBeforeChildrenDispose() {

    }

    override fun dragged() {
        val len = children.size
        for (i in 0 until len) {
            val child = children[i]
            child.dragged()
        }

        super.dragged()
    }

    fun getChildAt(index: Int) = children[index]

    fun getChildByName(name: String): DisplayObject = getChildByNameOrNull(name) ?: throw IllegalStateException("$name missing")

    /**
     * Depth-first: each direct child's name is checked before its subtree is searched, so the
     * first match in list order wins.
     */
    fun getChildByNameOrNull(name: String, deep: Boolean = false): DisplayObject? {
        for (i in 0 until children.size) {
            val child = children[i]
            if (child.name == name) {
                return child
            }
            if (deep && child is DisplayObjectContainer) {
                val r = child.getChildByNameOrNull(name, true)
                if (r != null) return r
            }
        }

        return null
    }

    fun hasChild(name: String, deep: Boolean = false): Boolean = getChildByNameOrNull(name, deep) !== null

    fun getChildIndexByName(name: String): Int {
        for (i in 0 until children.size) {
            val child = children[i]
            if (child.name == name) {
                return i
            }
        }

        return -1
    }

    fun hasChild(child: DisplayObject) = children.contains(child)
    fun getChildren(): ArrayList<DisplayObject> = children
    fun getChildrenTemp() = childrenTemp
    override var compositeColorTransform: FloatArray?
        get() {
        if (isColorTransformInvalid) updateColorTransform()
        return lastColorTransform
    }
        set(value) {
        super.compositeColorTransform = value
        lastColorTransform = value
    }

    override fun frameUpdate(timestamp: Long) {
        super.frameUpdate(timestamp)

        threadController.checkThread()
        childrenTemp.clear()
        childrenTemp.addAll(children)

        for (child in childrenTemp) {
            child.frameUpdate(timestamp)
        }
    }

    protected open fun doAfterChildrenAdded() {

    }

    override fun globalHitTest(x: Float, y: Float): Boolean {
        // If this object wants its own hit test, its children are ignored. Otherwise it is hit
        // when any visible child is hit, checked in list order.
        if (wantHitTest()) return super.globalHitTest(x, y)
        val len = children.size
        for (i in 0 until len) {
            val child = getChildAt(i)
            if (child.isVisible) {
                if (child.globalHitTest(x, y)) return true
            }
        }

        return false
    }

    override fun invalidateColorTransform() {
        // Unlike the world-state invalidations below, this has no early exit, so the whole subtree
        // is always walked.
        for (child in children) {
            child.invalidateColorTransform()
        }

        isColorTransformInvalid = true
    }

    override fun invalidateWorldAlpha() {
        // An already-invalid node is assumed to have invalid descendants, so the walk stops there.
        if (isWorldAlphaInvalid) return
        super.invalidateWorldAlpha()
        for (child in children) {
            child.invalidateWorldAlpha()
        }
    }

    override fun invalidateWorldClipRect() {
        if (this.isWorldClipRectInvalid) return
        super.invalidateWorldClipRect()
        for (child in children) {
            child.invalidateWorldClipRect()
        }
    }

    override fun invalidateWorldTransform(force: Boolean) {
        // With force the walk always continues; without it, it stops at an already-invalid node.
        if (!force && this.isWorldTransformInvalid) return
        super.invalidateWorldTransform(force)
        for (child in children) {
            child.invalidateWorldTransform(force)
        }
    }

    override fun invalidateWorldVisible() {
        if (this.isWorldVisibleInvalid) return
        super.invalidateWorldVisible()
        for (child in children) {
            child.invalidateWorldVisible()
        }
    }

    /**
     * can be slow
     */
    fun queryChildren(regex: Regex) = children.filter { it.name?.matches(regex) ?: false }

    fun removeChildren() {
        threadController.checkThread()

        // The count is fixed first because each removeChild shortens the list, so the loop always
        // takes children[0].
        val n = children.size
        for (i in 0 until n) {
            removeChild(children[0])
        }
    }


    override var stageRoot: PixiStage?
        get() = super.stageRoot
        set(value) {
        super.stageRoot = value

        // A child found disposed after receiving the new root is treated as gone from the list:
        // the index is held back and the bound drops by one, so the next child is not skipped.
        var i = 0
        var n = children.size
        while (i < n) {
            val child = children[i]
            child.stageRoot = value
            if (child.isDisposed) {
                i--
                n--
            }
            i++
        }

        // Runs only when attaching to a stage, not when detaching.
        if (value != null) doAfterChildrenAdded()
    }

    override fun updateColorTransform() {
        // Three cases: with no parent transform, the own transform is used; with no own transform,
        // the parent's array is shared; with both, they are combined into a buffer allocated once
        // and then reused.
        var parentTransform = parent?.compositeColorTransform
        if (parentTransform == null) {
            lastColorTransform = getColorTransform()
        } else if (getColorTransform() == null) {
            lastColorTransform = parentTransform
        } else {
            if (super.compositeColorTransform == null) {
                super.compositeColorTransform = ColorTransform.create()
            }
            ColorTransform.combine(getColorTransform(), parentTransform, super.compositeColorTransform)
            lastColorTransform = super.compositeColorTransform
        }
        isColorTransformInvalid = false

        // Children re-apply their transform against the value just stored here.
        val n = children.size
        for (i in 0 until n) {
            val child = children[i]
            child.applyColorTransform()
        }
    }

    override fun updateWorldEnabled() {
        super.updateWorldEnabled()
        for (child in children) {
            child.updateWorldEnabled()
        }
    }


}
