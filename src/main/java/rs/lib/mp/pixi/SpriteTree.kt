/*
 * Builds display objects and texture regions on demand from a node tree and a texture atlas. The
 * constructor indexes by name every node whose getTexture value reads as true. Lookups by key then
 * turn a node into a TextureBitmap, TextureAnimation or DisplayObjectContainer, with regions cut
 * from the atlas and scaled by its ratio. Objects built with data carry an FbChildIndex, so
 * children can be added later by key and placed by ChildPlacer in node-tree order. getRoot builds
 * and caches the whole tree once, and dispose empties the index and disposes the atlas.
 */
package rs.lib.mp.pixi

import app.function.FbChildIndex
import app.function.FbDob
import app.function.FbNode
import app.core.Log2 as Log
import app.telemetry.CrashReporting

class SpriteTree(texture: Texture, private val dobTree: FbDob) {
    private var disposed = false

    private var atlas = texture

    private var root: DisplayObjectContainer? = null

    private var scale = 1f

    /**
     * Keyed by node name; indexNamedNodes fills it only during construction.
     */
    private val dobsByName = HashMap<String, FbDob>()

    init {
        val count = dobTree.getChildCount()
        // The top node itself is never indexed, only its descendants.
        for (i in 0 until count) {
            indexNamedNodes(checkNotNull(dobTree.getChild(i)))
        }
    }


    /**
     * Builds a bitmap from the node's slot region; x and y are required, while pivots and alpha
     * are applied only when present and not NaN, leaving the bitmap's defaults otherwise.
     */
    private fun buildImage(fbDob: FbDob): TextureBitmap {
        val regionNode = fbDob.getSlot() ?: throw IllegalArgumentException("SpriteTreeLoadTask.buildImage(), \"region\" node missing, skipped")
        val texture = buildTexture(regionNode)
        val bitmap = TextureBitmap(texture)
        bitmap.name = null
        if (fbDob.getName() != null) {
            bitmap.name = fbDob.getName()
        }

        bitmap.x = checkNotNull(fbDob.getKind()).toFloat()
        bitmap.y = checkNotNull(fbDob.getLabel()).toFloat()


        fbDob.getParentName()?.toFloat()?.let {
            if (!it.isNaN()) {
                bitmap.pivotX = it
            }
        }

        fbDob.getSourceName()?.toFloat()?.let {
            if (!it.isNaN()) {
                bitmap.pivotY = it
            }
        }

        fbDob.getTag()?.toFloat()?.let {
            if (!it.isNaN()) {
                bitmap.alpha = it
            }

        }
        return bitmap
    }


    /**
     * Uses the same placement rules as buildImage, with its frames taken from buildTextures.
     */
    private fun buildMovieClip(fbDob: FbDob): TextureAnimation {
        val textures = buildTextures(fbDob)

        val array = textures?.toTypedArray() ?: throw IllegalArgumentException("Required value was null.")


        val clip = TextureAnimation(array)

        clip.name = fbDob.getName()

        clip.x = checkNotNull(fbDob.getKind()).toFloat()
        clip.y = checkNotNull(fbDob.getLabel()).toFloat()

        fbDob.getParentName()?.toFloat()?.let {
            if (!it.isNaN()) {
                clip.pivotX = it
            }
        }

        fbDob.getSourceName()?.toFloat()?.let {
            if (!it.isNaN()) {
                clip.pivotY = it
            }
        }

        fbDob.getTag()?.toFloat()?.let {
            if (!it.isNaN()) {
                clip.alpha = it
            }

        }


        return clip
    }

    /**
     * Each frame node becomes one frame; a node with no frame nodes yields a single frame from its
     * slot region.
     */
    private fun buildTextures(fbDob: FbDob?): ArrayList<TextureRegion>? {
        if (fbDob == null) {
            Log.log("SpriteTree.buildTexturesForNode(), node missing")
            return null
        }


        val list = ArrayList<TextureRegion>()

        val count = fbDob.getNodeCount()
        if (count != 0) {
            for (i in 0 until count) {
                val nodeForFrame = fbDob.getNode(i)
                val texture = buildTexture(nodeForFrame)
                list.add(texture)

            }
        } else {
            // use static texture
            val regionNode = checkNotNull(fbDob.getSlot())
            val texture = buildTexture(regionNode)
            list.add(texture)
        }

        return list
    }


    /**
     * Atlas coordinates are scaled by the atlas ratio: with ratio 0.5, values 10, 20, 30 and 40
     * give the rectangle (5, 10, 15, 20).
     */
    private fun buildTexture(node: FbNode): TextureRegion {
        var x = node.getName().toFloat() * atlas.ratio
        var y = node.getType().toFloat() * atlas.ratio
        var width = node.getValue().toFloat() * atlas.ratio
        var height = node.getExtra().toFloat() * atlas.ratio
        return TextureRegion(atlas, Rectangle(x, y, width, height))
    }


    /**
     * Visits children before the node itself, so when two flagged nodes share a name, the one
     * visited last wins in dobsByName.
     */
    private fun indexNamedNodes(fbDob: FbDob) {
        val count = fbDob.getChildCount()
        for (i in 0 until count) {
            indexNamedNodes(checkNotNull(fbDob.getChild(i)))
        }

        // Only a getTexture value that reads as true indexes the node, and such a node must have a
        // name.
        if (fbDob.getTexture()?.toBoolean() ?: false) {
            val name = checkNotNull(fbDob.getName())
            dobsByName.put(name, fbDob)
        }
    }


    /**
     * Recursively builds the node and its children, but skips any child with a non-null getTexture
     * value; such children stay out of the tree and can be added later by key.
     */
    fun buildDisplayObject(fbDob: FbDob): DisplayObject {
        val dob = createDisplayObjectForNode(fbDob)
        if (dob !is DisplayObjectContainer) {
            return dob

        }
        if (fbDob.getChildCount() > 0) {
            val count = fbDob.getChildCount()
            for (i in 0 until count) {
                val child = checkNotNull(fbDob.getChild(i))
                if (child.getTexture() != null) continue
                val childDob = buildDisplayObject(child)
                dob.addChild(childDob)
            }
        }
        return dob
    }


    fun createDisplayObjectForNode(fbDob: FbDob): DisplayObject {
        var dob: DisplayObject
        // Nodes of type image and movieClip become leaves; any other type becomes a container.
        when (fbDob.getType()) {
            "image" -> return buildImage(fbDob)

            "movieClip" -> return buildMovieClip(fbDob)

        }

        dob = DisplayObjectContainer()
        dob.name = null
        if (fbDob.getName() != null) {
            dob.name = fbDob.getName()
        }

        // Position is applied only when getKind is present, and in that case getLabel must be
        // present too.
        fbDob.getKind()?.let {
            dob.x = it.toFloat()
            dob.y = checkNotNull(fbDob.getLabel()).toFloat()
        }

        fbDob.getParentName()?.toFloat()?.let {
            if (!it.isNaN()) {
                dob.pivotX = it
            }
        }

        fbDob.getSourceName()?.toFloat()?.let {
            if (!it.isNaN()) {
                dob.pivotY = it
            }
        }

        fbDob.getPath()?.toFloat()?.let {
            if (!it.isNaN()) {

                dob.rotation = it
            }
        }

        fbDob.getTag()?.toFloat()?.let {
            if (!it.isNaN()) {
                dob.alpha = it
            }
        }

        return dob
    }

    fun getDisplayObject(key: String): DisplayObject {
        val dob = findDisplayObject(key)
        return dob ?: throw IllegalStateException("Required value was null.")
    }

    /** The object named [name] anywhere below [root], an object built from this tree. */
    fun findByName(root: DisplayObjectContainer, name: String): DisplayObject? = root.getChildByNameOrNull(name, true)

    /**
     * A missing key is reported to crash reporting with the key and the disposal state, and null
     * is returned; getDisplayObject turns that null into an exception.
     */
    fun findDisplayObject(key: String): DisplayObject? {
        val fbDob = dobsByName[key]
        if (fbDob == null) {
            val crashReporting = CrashReporting
            crashReporting.setStringKey("key", key)
            crashReporting.setBoolKey("SpriteTree.isDisposed", disposed)
            crashReporting.recordException(IllegalStateException("SpriteTree, dob not found"))
            return null
        }
        return buildDisplayObject(fbDob)
    }


    /**
     * Builds only the node itself, without children, and attaches its FbChildIndex so that
     * addChildByKey and addChildWithData can fill it in later.
     */
    fun createDisplayObjectWithData(key: String?): DisplayObject? {
        val fbDob = findDob(key) ?: return null
        val dob = createDisplayObjectForNode(fbDob)
        dob.data = FbChildIndex(fbDob)
        return dob

    }

    /**
     * Builds only the node itself, with no children and no data, and does not report a missing
     * key.
     */
    fun findShallowDisplayObject(key: String): DisplayObject? {
        val fbDob = dobsByName[key] ?: return null
        return createDisplayObjectForNode(fbDob)
    }

    fun getTexture(key: String): TextureRegion {
        return (findTexture(key)) ?: throw IllegalStateException("Required value was null.")
    }

    fun findTexture(key: String): TextureRegion? {
        val fbDob = dobsByName[key] ?: return null

        val regionNode = fbDob.getSlot() ?: throw IllegalArgumentException("SpriteTreeLoadTask.buildTextureForKeyOrNull(), \"region\" node missing, skipped")
        return buildTexture(regionNode)
    }

    fun getTextures(key: String): Array<TextureRegion> {
        return (findTextures(key)) ?: throw IllegalStateException("Required value was null.")
    }

    fun findTextures(key: String): Array<TextureRegion>? {
        val fbDob = dobsByName[key]
        if (fbDob == null) {
            Log.log("SpriteTree.buildTexturesForKey(), node not found, key=" + key)
            return null
        }
        val textures = buildTextures(fbDob)
        return textures?.toTypedArray()
    }


    /**
     * After this call, every lookup by key misses, because the index is empty.
     */
    fun dispose() {
        disposed = true
        dobsByName.clear()
        root = null
        atlas.dispose()
    }

    fun findDob(key: String?): FbDob? {
        return dobsByName[key]
    }


    fun getAtlas(): Texture {
        return atlas
    }


    /**
     * The parent must carry an FbChildIndex from createDisplayObjectWithData or addChildWithData;
     * the child is built with its full subtree.
     */
    fun addChildByKey(parent: DisplayObjectContainer, key: String): DisplayObject? {
        val index = parent.data as? FbChildIndex ?: throw IllegalArgumentException("parent doesn't have fbDob")
        val fbDob = index.getChild(key) ?: return null
        val child = buildDisplayObject(fbDob)
        ChildPlacer.addChildInOrder(parent, child)
        return child
    }


    /**
     * Works like addChildByKey, but the child is built without its subtree and gets its own
     * FbChildIndex, so it can take children by key in turn.
     */
    fun addChildWithData(parent: DisplayObjectContainer, key: String): DisplayObject? {
        val index = parent.data as? FbChildIndex ?: throw IllegalArgumentException("parent doesn't have fbDob")
        val fbDob = index.getChild(key) ?: return null
        val child = createDisplayObjectForNode(fbDob)
        child.data = FbChildIndex(fbDob)
        ChildPlacer.addChildInOrder(parent, child)
        return child

    }

    companion object ChildPlacer {
        // Inserts the new child before the first existing child that follows it in the node tree's order.
        private fun insertChildInOrder(parent: DisplayObjectContainer, fbDob: FbDob, newChild: DisplayObject) {
            // Walks the existing children alongside the node's children. With node order A, B, C,
            // D, existing children A, D and new child C: A matches at source 0; for D the scan
            // passes B and reaches C, so C goes in at index 1, giving A, C, D.
            var tree = fbDob
            var dst: DisplayObject
            // Stays -1, and goes to addChildAt unchanged, if no existing child's turn reaches a
            // node named like the new child.
            var dstIndex = -1
            val srcCount = tree.getChildCount()
            var srcIndex = 0
            val childCount = parent.children.size
            var j = 0
            loop@ while (j < childCount) {
                // Only the name of each existing child is read, so bitmaps and clips already in the
                // parent are matched like containers.
                dst = parent.getChildAt(j)
                val dstName = dst.name
                while (srcIndex < srcCount) {
                    val src = checkNotNull(tree.getChild(srcIndex))
                    // srcIndex is not advanced on a match, so the matched node is checked again
                    // against the next existing child.
                    if (src.getName() == dstName) break

                    if (src.getName() == newChild.name) {
                        dstIndex = j
                        break@loop
                    }
                    ++srcIndex
                }
                ++j
            }
            parent.addChildAt(newChild, dstIndex)
        }

        fun addChildInOrder(parent: DisplayObjectContainer, newChild: DisplayObject) {
            val index = parent.data as? FbChildIndex ?: throw IllegalArgumentException("parent doesn't have fbDob")
            insertChildInOrder(parent, index.getDob(), newChild)
        }
    }


    /**
     * Built once and then cached; the cast requires the top node to be neither an image nor a
     * movieClip.
     */
    fun getRoot(): DisplayObjectContainer {
        val r = root
        if (r != null) {
            return r
        }
        val newRoot = buildDisplayObject(dobTree) as DisplayObjectContainer
        root = newRoot
        return newRoot
    }

}
