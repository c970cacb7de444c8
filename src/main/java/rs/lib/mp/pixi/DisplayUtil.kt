/*
 * Static helpers for a display-object tree: measuring, text dumps for debugging, colour
 * transforms, attaching and detaching, cloning, path lookup and size access. Trees are walked
 * recursively through DisplayObjectContainer children. measureScale feeds measureHeight and
 * getBounds. The size getters and setters act only on Sized objects and return 0 or do nothing for
 * any other object.
 */
package rs.lib.mp.pixi

import app.ui4.BaseControl
import app.core.Log2
import gl.particles.Vector2
import app.flags.AppBuildInfo
import rs.lib.mp.gl.actor.Actor
import app.ui3.ContainerPart

object DisplayUtil {

    /**
     * Grows the point to the largest width and height found in the visible display tree.
     */
    private fun clampPointToBounds(dob: DisplayObject, point: Vector2) {
        // The root is always counted, even when it is invisible, but invisible children and their
        // whole subtrees are skipped. Non-Sized nodes add 0, and positions are ignored: a 100x20
        // root with a 50x40 child yields (100, 40).
        val coords = point.coords
        coords[0] = coords[0].coerceAtLeast(getWidthOf(dob))
        point.coords[1] = point.coords[1].coerceAtLeast(getHeightOf(dob))
        if (dob is DisplayObjectContainer) {
            val size = dob.children.size
            for (i in 0 until size) {
                val child = dob.children[i]
                if (child.isVisible) {
                    clampPointToBounds(child, point)
                }
            }
        }
    }

    /**
     * Each node gives one line, plus a second line for scale when it is not 1. Children follow,
     * indented by two more spaces. If building the name and position text throws a
     * RuntimeException, the error is logged and that text is left out of the line.
     */
    private fun describeTree(dob: DisplayObject, indent: String, depth: Float): String {
        var output = "" + indent
        if (!dob.isVisible) {
            output += "[INVISIBLE]"
        }
        var name = dob.name
        val isMovieClip = dob is TextureAnimation
        if (isMovieClip) {
            output += "[MovieClip] "
        }
        if (name == null) {
            // Falls back to the runtime class name when the node has no name.
            name = dob::class.simpleName
        }
        try {
            output += name + ", x=" + dob.x + ", y=" + dob.y
        } catch (e: RuntimeException) {
            val x = dob.x
            val y = dob.y
            Log2.log("" + e + " o.x=" + x + ", o.y=" + y + ", name=" + name)
        }
        if (dob is TextureBitmap) {
            output += ", width=" + dob.width + ", height=" + dob.height
        } else if (dob is Sized) {
            output += ", width=" + dob.width + ", height=" + dob.height
        }
        if (dob.pivotX != 0.0f || dob.pivotY != 0.0f) {
            output += ", pivotX=" + dob.pivotX + ", pivotY=" + dob.pivotY
        }
        // NaN and zero rotations are left out. For example, a rotation of 1.5708 prints as about
        // 90.
        if (!dob.rotation.isNaN() && dob.rotation != 0.0f) {
            // radians to degrees
            output += ", angle=" + dob.rotation * 180.0 / 3.141592653589793
        }
        if (dob is Actor) {
            output += ", actor.z=" + dob.worldZ
        }
        if (!dob.pseudoZ.isNaN()) {
            output += ", pseudoZ=" + dob.pseudoZ
        }
        if (dob is ContainerPart) {
            output += ", size: " + dob.width + ", " + dob.height
        }
        if (isMovieClip) {
            val clip = dob as TextureAnimation
            output += ", currentFrame=" + clip.frameIndex + ", numFrames=" + clip.frameCount
        }
        if (dob.alpha != 1.0f) {
            output += ", alpha=" + dob.alpha
        }
        val scaleX = dob.scaleX
        val scaleY = dob.scaleY
        if (scaleX != 1.0f || scaleY != 1.0f) {
            output += "\n" + indent + "scaleX=" + scaleX + ", scaleY=" + scaleY
        }
        var result = "$output\n"
        if (dob is DisplayObjectContainer) {
            for (dobChild in dob.children) {
                result += describeTree(dobChild, indent + "  ", 1.0f + depth)
            }
        }
        return result
    }

    /**
     * A null transform does nothing. A TextureBitmap receives the transform and recursion stops
     * there. A container passes it only to its visible children. Any other node, including null,
     * is left unchanged.
     */
    @JvmStatic
    fun setColorTransform3(dob: DisplayObject?, transform: FloatArray?) {
        if (transform == null) {
            return
        }
        if (dob is TextureBitmap) {
            dob.setColorTransform(transform)
            return
        }
        if (dob is DisplayObjectContainer) {
            val size = dob.children.size
            for (i in 0 until size) {
                val child = dob.getChildAt(i)
                if (child.isVisible) {
                    setColorTransform3(child, transform)
                }
            }
        }
    }

    /**
     * Resets the point to zero first, so results never carry over between calls and are never
     * negative.
     */
    @JvmStatic
    fun measureScale(dob: DisplayObject, outPoint: Vector2) {
        outPoint.coords[0] = 0.0f
        outPoint.coords[1] = 0.0f
        clampPointToBounds(dob, outPoint)
    }

    /** The height measureScale gives for this tree. */
    @JvmStatic
    fun measureHeight(dob: DisplayObject): Float {
        val p = Vector2()
        measureScale(dob, p)
        return p.coords[1]
    }

    /**
     * Acts only when attach disagrees with whether child has a parent. Attaching adds the child at
     * index, or at the end for -1. Detaching calls removeChild on the given parent, not on
     * child.parent. A child already attached elsewhere stays where it is when attach is true. A
     * null child does nothing, and a null parent is logged.
     */
    @JvmStatic
    fun nest(parent: DisplayObjectContainer?, child: DisplayObject?, attach: Boolean, index: Int = -1) {
        if (child == null) {
            return
        }
        if (parent == null) {
            Log2.log("UiUtil.nest(), parent is null")
            return
        }
        if (attach != (child.parent != null)) {
            if (attach) {
                if (index == -1) {
                    parent.addChild(child)
                    return
                } else {
                    parent.addChildAt(child, index)
                    return
                }
            }
            parent.removeChild(child)
        }
    }

    /**
     * Only name, position and pivot are copied, plus size for bitmaps; alpha, scale, rotation and
     * visibility are not copied. Branches are tested in order, so a TextureAnimation is always
     * cloned as an animation. An unsupported node at any depth throws.
     */
    fun cloneDisplayObject(dob: DisplayObject): DisplayObject? {
        when (dob) {
            is TextureAnimation -> {
                val clip = TextureAnimation(dob.frames)
                clip.name = dob.name
                clip.x = dob.x
                clip.y = dob.y
                clip.pivotX = dob.pivotX
                clip.pivotY = dob.pivotY
                return clip
            }

            is TextureBitmap -> {
                val image = TextureBitmap(dob.textureRef)
                image.name = dob.name
                image.x = dob.x
                image.y = dob.y
                image.setSize(dob.width, dob.height)
                image.pivotX = dob.pivotX
                image.pivotY = dob.pivotY
                return image
            }

            is DisplayObjectContainer -> {
                val container = DisplayObjectContainer()
                container.name = dob.name
                container.x = dob.x
                container.y = dob.y
                container.pivotX = dob.pivotX
                container.pivotY = dob.pivotY
                for (child in dob.children) {
                    val clone = cloneDisplayObject(child) ?: error("Required value was null.")
                    container.addChild(clone)
                }
                return container
            }

            else -> error("DisplayUtil.clone() unexpected dob type")
        }
    }

    /**
     * Bounds centred on the measured size, at least 30 density units wide and high.
     */
    fun getBounds(dob: DisplayObject): Rectangle {
        // The box grows equally on both sides of the measured centre. With density 2 and a
        // measured 40x100 tree, the 60-unit minimum widens the width to 60, and the result is
        // (-10, 0, 60, 100).
        val point = Vector2()
        measureScale(dob, point)
        val width = point.coords[0].coerceAtLeast(AppBuildInfo.density * 30.0f)
        val height = point.coords[1].coerceAtLeast(AppBuildInfo.density * 30.0f)
        return Rectangle((point.coords[0] / 2.0f) - (width / 2.0f), (point.coords[1] / 2.0f) - (height / 2.0f), width, height)
    }

    /**
     * Splits at the first slash and recurses, so "a/b/c" looks up a, then "b/c" inside it. A
     * missing segment, or a non-container along the way, returns null because the recursive call
     * receives null or a non-container.
     */
    fun getChildByPath(dob: DisplayObject?, path: String): DisplayObject? {
        if (dob !is DisplayObjectContainer) {
            return null
        }
        val i = path.indexOf("/")
        var head = path
        var rest: String? = null
        if (i != -1) {
            head = path.substring(0, i)
            rest = path.substring(i + 1)
        }
        val child = dob.getChildByNameOrNull(head)
        return if (rest == null) {
            child
        } else {
            getChildByPath(child, rest)
        }
    }

    fun requireImageByPath(parent: DisplayObject, path: String): TextureBitmap =
        getImageByPath(parent, path) ?: error("Required value was null.")

    /**
     * A node that is found at the path but is not a TextureBitmap yields null, the same as a
     * missing node.
     */
    fun getImageByPath(parent: DisplayObject, path: String): TextureBitmap? =
        getChildByPath(parent, path) as? TextureBitmap

    fun describe(o: DisplayObject): String {
        return describeTree(o, "", 1.0f)
    }

    fun getHeightOf(dob: DisplayObject): Float {
        if (dob is Sized) {
            return dob.height
        }
        return 0.0f
    }

    /**
     * Returns getMaxWidth for a BaseControl and 0 for anything else.
     */
    fun getProgress(dob: DisplayObject): Float {
        if (dob is BaseControl) {
            return dob.getMaxWidth()
        }
        return 0.0f
    }

    fun getWidthOf(dob: DisplayObject): Float {
        if (dob is Sized) {
            return dob.width
        }
        return 0.0f
    }

    /**
     * Only a BaseControl is affected, and its layout is validated at once through validateLayout.
     */
    fun invalidate(dob: DisplayObject) {
        if (dob is BaseControl) {
            dob.validateLayout()
        }
    }

    /**
     * Walks up from dob through parent links, so a node counts as its own descendant. A null dob
     * gives false.
     */
    fun isDescendantOf(container: DisplayObject, dob: DisplayObject?): Boolean {
        var cur = dob
        while (cur != null) {
            if (cur === container) return true
            cur = cur.parent
        }
        return false
    }

    fun setHeightOf(dob: DisplayObject, height: Float) {
        if (dob is Sized) {
            dob.height = height
        }
    }

    /**
     * The position is always set, but the size is set only on Sized objects.
     */
    fun setPositionAndSize(dob: DisplayObject, x: Int, y: Int, width: Int, height: Int) {
        dob.x = x.toFloat()
        dob.y = y.toFloat()
        setSizeIfResizable(dob, width.toFloat(), height.toFloat())
    }

    /**
     * Null and non-Sized objects are ignored without error, as in setWidthOf and setHeightOf.
     */
    fun setSizeIfResizable(dob: DisplayObject?, width: Float, height: Float) {
        if (dob == null) {
            return
        }
        if (dob is Sized) {
            dob.setSize(width, height)
        }
    }

    fun setWidthOf(dob: DisplayObject, width: Float) {
        if (dob is Sized) {
            dob.width = width
        }
    }
}
