/*
 * Binds one armature slot to a pixi display node and keeps the node placed, shown and transformed
 * from its parent bone. setSlotData must run first. attachDisplay then picks the node, copies the
 * slot shape into the bone transform and inserts the node into the host's display. After that,
 * updateTransform and updateVisibility rebuild its matrix and visible flag. Named children are
 * found through the FbChildIndex stored as a container's data and are built with spriteTree.
 */
package app.anim

import app.core.DebugFlags
import app.function.FbChildIndex
import app.function.FbDob
import display.DisplayData
import display.DisplayItem
import display.Transform
import kotlin.math.cos
import kotlin.math.sin
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MatrixOps
import rs.lib.mp.pixi.SpriteTree

class DisplayObject : Bone2() {
    private lateinit var displayData: DisplayData
    lateinit var spriteTree: SpriteTree

    /**
     * Null until attachDisplay gets a pixi object or an ArmatureInstance; until then the
     * placement, visibility and transform calls return early.
     */
    private var displayObject: rs.lib.mp.pixi.DisplayObject? = null

    private var applyOffset = false

    private lateinit var _display: Any

    val display: Any
        get() = _display

    private var scale: Float = 1f

    private var visible = true

    /**
     * A new host takes this slot into its slot list and its display after the old host drops it;
     * null detaches the node.
     */
    override var host: ArmatureInstance? = null
        set(v) {
            if (field == v) return
            field?.removeSlot(this)
            field = v
            if (v != null) {
                v.addSlot(this)
                addChildAt(v.getDisplay())
            } else {
                removeFromParent()
            }
        }

    init {
        isActive = true
        setEnabled(true)
        visible = true
    }

    /**
     * Walks the tree depth first and calls clear2 on every FbChildIndex stored as node data,
     * before dispose releases the root.
     */
    private fun disposeTree(d: rs.lib.mp.pixi.DisplayObject) {
        val data = d.data
        if (data is FbChildIndex) data.clear2()
        if (d is DisplayObjectContainer) {
            val size = d.children.size
            for (i in 0 until size) {
                disposeTree(d.getChildAt(i))
            }
        }
    }

    fun findHolder(name: String): FbDob? {
        return findHolderIn(displayObject as DisplayObjectContainer, name)
    }

    fun findHolderIn(container: DisplayObjectContainer, name: String): FbDob? {
        val index = container.data as FbChildIndex
        return index.getChild(name)
    }

    fun setSlotData(slotData: DisplayItem) {
        setName(slotData.name)
        displayData = slotData.displayData
    }

    fun removeFromParent() {
        val m = displayObject ?: return
        val p = m.parent
        if (p != null) p.removeChild(m)
    }

    /**
     * Needs displayData from setSlotData. Example with applyOffset: shape x 10 and
     * displayData.transform x 4 leave the slot transform at x 6. A display of any other type keeps
     * the previous node.
     */
    fun attachDisplay(display: Any) {
        this._display = display
        val shape = displayData.shape ?: error("Required value was null.")

        val t = getTransform()
        t.copyFrom(shape)

        if (applyOffset) {
            val tran = displayData.transform ?: error("Required value was null.")
            t.x -= tran.x
            t.y -= tran.y
        }

        when (display) {
            is rs.lib.mp.pixi.DisplayObject -> {
                displayObject = display
                display.name = getName()
            }
            is ArmatureInstance -> {
                displayObject = display.getDisplay()
            }
        }
        addChildAt(host?.getDisplay())
        updateVisibility(isVisible)
        updateTransform(0f)
    }

    fun setApplyOffsetFlag(value: Boolean) {
        applyOffset = value
    }

    fun setScale(scale: Float) {
        this.scale = scale
    }

    /**
     * The node shows only when the parent bone, this slot and the argument are all visible.
     */
    fun updateVisibility(z: Boolean) {
        val m = displayObject
        val tl = getParentBone()
        if (m != null && tl != null) {
            m.isVisible = tl.isVisible && isVisible && z
        }
    }

    /**
     * Each timeline value is origin + delta * mixAlpha. The matrix is reset to identity before the
     * timeline check, so a parent bone without a timeline leaves the node untransformed.
     */
    fun updateTransform(mixAlpha: Float) {
        val m = displayObject ?: return
        val tl = getParentBone()
        val t: Transform? = tl?.getTransform()
        val timeline = getParentBone()?.getTimeline()
        val matrix = m.customTransform
        if (matrix == null) return
        MatrixOps.setIdentity(matrix)
        if (timeline == null) return

        val cur = timeline.origin
        val to = timeline.delta

        val crs = getTransform() ?: error("Required value was null.")
        // The steps apply in this order: slot offset, skew or rotation, scale, timeline position.
        // Example: origin x 10, delta x 20, mixAlpha 0.25 and scale 2 translate by (10 + 5) * 2 =
        // 30.
        MatrixOps.translate(matrix, crs.x * scale, crs.y * scale)

        // Unequal skews become a skew, applied only when both are nonzero. Equal skews are one
        // rotation angle in radians, passed as its sine and cosine.
        if (cur.skewX + to.skewX * mixAlpha != cur.skewY + to.skewY * mixAlpha) {
            val mc = cur.skewX + to.skewX * mixAlpha
            val md = cur.skewY + to.skewY * mixAlpha
            if (mc != 0f && md != 0f) {
                MatrixOps.skew(matrix, mc, md)
            }
        } else {
            var mr = cur.skewX + to.skewX * mixAlpha
            if (mr != 0f) MatrixOps.rotate(matrix, sin(mr.toDouble()).toFloat(), cos(mr.toDouble()).toFloat())
        }

        // Without hasOffset the parent bone's scale is used; with it, the interpolated scale.
        if (!timeline.hasOffset) {
            if (t != null) MatrixOps.scale(matrix, t.scaleX, t.scaleY)
        } else {
            MatrixOps.scale(matrix, cur.scaleX + to.scaleX * mixAlpha, cur.scaleY + to.scaleY * mixAlpha)
        }

        MatrixOps.translate(matrix, (cur.x + to.x * mixAlpha) * scale, (cur.y + to.y * mixAlpha) * scale)
        m.customTransformUpdated()
    }

    override fun dispose() {
        super.dispose()
        val m = displayObject
        if (m != null) {
            disposeTree(m)
            if (!m.isDisposed) m.dispose()
        }
    }

    override var isVisible: Boolean
        get() = visible
        set(value) {
            // Only a change re-applies visibility through updateVisibility.
            if (visible != value) {
                visible = value
                updateVisibility(isVisible)
            }
        }

    /**
     * A negative index appends. Otherwise the index is clamped to the child count, so index 7 with
     * 3 children inserts at the end.
     */
    fun addChildAt(container: DisplayObjectContainer?, index: Int = -1) {
        val m = displayObject
        if (m == null) {
            return
        }
        if (container != null) {
            if (index < 0) {
                container.addChild(m)
            } else {
                container.addChildAt(m, Math.min(index, container.children.size))
            }
        }
    }

    /**
     * Each call builds and inserts a new display object for the named FbDob; returns null when the
     * name isn't in the root index.
     */
    fun findDisplayChild(name: String): rs.lib.mp.pixi.DisplayObject? {
        val g = findHolder(name) ?: return null
        return addFbChild(displayObject as DisplayObjectContainer, g)
    }

    fun addDisplayChild(newChildDob: rs.lib.mp.pixi.DisplayObject): rs.lib.mp.pixi.DisplayObject {
        return addToContainer(displayObject as DisplayObjectContainer, newChildDob)
    }

    fun addFbChild(container: DisplayObjectContainer, fbNewChildDob: FbDob): rs.lib.mp.pixi.DisplayObject {
        return addToContainer(container, spriteTree.buildDisplayObject(fbNewChildDob))
    }

    fun addToContainer(container: DisplayObjectContainer, newChildDob: rs.lib.mp.pixi.DisplayObject): rs.lib.mp.pixi.DisplayObject {
        val placer = SpriteTree.ChildPlacer
        placer.addChildInOrder(container, newChildDob)
        return newChildDob
    }

    /**
     * Builds through createDisplayObjectForNode and stores an FbChildIndex over the holder as the
     * child's data, which findHolderIn and disposeTree read.
     */
    fun createChild(name: String): rs.lib.mp.pixi.DisplayObject? {
        val m = findHolder(name)
        if (m == null) {
            return null
        }
        val c = spriteTree.createDisplayObjectForNode(m)
        val bm = addDisplayChild(c)
        bm.data = FbChildIndex(m)
        return bm
    }

    fun setChildColor(name: String, color: Int): rs.lib.mp.pixi.DisplayObject? {
        val b = findDisplayChild(name)
        if (b != null) {
            b.color = color
        }
        return b
    }

    fun setChildColorIn(container: DisplayObjectContainer?, name: String, color: Int): rs.lib.mp.pixi.DisplayObject? {
        val b = addChildByName(container, name) ?: return null
        b.color = color
        return b
    }

    fun setChildColorLight(name: String, color: Int) {
        val b = findDisplayChild(name)
        if (b != null) {
            b.setColorLight(color)
        }
    }

    fun setChildColorLightIn(container: DisplayObjectContainer?, name: String, color: Int) {
        val b = addChildByName(container, name) ?: return
        b.setColorLight(color)
    }

    /**
     * A null container falls back to the attached display; returns null when the name has no
     * holder.
     */
    fun addChildByName(container: DisplayObjectContainer?, name: String): rs.lib.mp.pixi.DisplayObject? {
        val target = container ?: display as DisplayObjectContainer
        val holder = findHolderIn(target, name)
        return if (holder == null) null else addFbChild(target, holder)
    }

    fun getHostDisplay(): ArmatureInstance? {
        return display as? ArmatureInstance
    }
}
