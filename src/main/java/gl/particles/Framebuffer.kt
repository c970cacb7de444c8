/*
 * Wraps one OpenGL framebuffer object with up to four same-size color texture slots and an
 * optional stencil renderbuffer. Binding saves the caller's framebuffer binding and viewport, and
 * unbind restores them, so each bind or attachAndBind must be paired with unbind. The constructor
 * leaves the new framebuffer bound and expects the same pairing. Textures made by
 * createColorAttachment are owned, so resize2 and release act on them, while textures passed to
 * setAttachment are only referenced. Attachment and renderbuffer calls act on whatever framebuffer
 * is bound, so they belong between bind and unbind.
 */
package gl.particles

import android.opengl.GLES20.*
import app.core.Log2
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Texture

class Framebuffer(private var renderer: MpPixiRenderer, width: Int, height: Int) {

    private var width = 0
    private var height = 0

    private val maxAttachments = 4

    private val framebufferHandle = IntArray(1)
    /**
     * Slot i is attached as GL_COLOR_ATTACHMENT0 + i; an index outside 0..3 throws from the array
     * access.
     */
    private val attachments = arrayOfNulls<Texture?>(maxAttachments)
    /**
     * This is the subset of slots this object created and must dispose and resize; it is kept
     * index-aligned with attachments, including through swapAttachments.
     */
    private val ownedTextures = arrayOfNulls<Texture>(maxAttachments)
    private val depthHandle = intArrayOf(0)
    private val savedViewport = intArrayOf(0, 0, 0, 0)
    private val savedFramebuffer = intArrayOf(0)
    /**
     * True between a bind and its unbind; clear and unbind use the saved state only while it is
     * set.
     */
    private var viewportSaved: Boolean = false

    init {
        // Without a ready context nothing is generated, and width, height and the handle stay 0,
        // so later attachment calls log a creation failure and return.
        if (renderer.isRenderReady) {
            this.width = width
            this.height = height
            glGetIntegerv(GL_FRAMEBUFFER_BINDING, savedFramebuffer, 0)
            glGetIntegerv(GL_VIEWPORT, savedViewport, 0)
            glGenFramebuffers(1, framebufferHandle, 0)
            glBindFramebuffer(GL_FRAMEBUFFER, framebufferHandle[0])
            viewportSaved = true
        } else Log2.error("FrameBuffer.init - gl context not bound")
    }

    fun bind() {
        attachAndBind(false)
    }

    fun attachAndBind(attach: Boolean) {
        // A second bind before unbind would save this framebuffer's own binding in place of the
        // caller's.
        viewportSaved = true
        glGetIntegerv(GL_VIEWPORT, savedViewport, 0)
        glGetIntegerv(GL_FRAMEBUFFER_BINDING, savedFramebuffer, 0)
        glBindFramebuffer(GL_FRAMEBUFFER, framebufferHandle[0])
        // Attach the leading run of non-null textures, stopping at the first gap
        if (attach && attachments[0] != null)
            // For example, slots holding A, B, null, D attach only A and B, even though D is
            // present.
            for (i in 0 until maxAttachments) {
                val t = attachments[i] ?: break
                glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0 + i, GL_TEXTURE_2D, t.glId, 0)
            }
        // The viewport covers the whole attachment, so a full-screen quad reaches every texel.
        glViewport(0, 0, width, height)
    }

    fun checkValid() {
        if (!glIsFramebuffer(framebufferHandle[0])) Log2.error("Not a framebuffer")
    }

    fun checkStatus(from: String) {
        // This checks the currently bound framebuffer, so call it while this one is bound.
        val status = glCheckFramebufferStatus(GL_FRAMEBUFFER)
        if (status != GL_FRAMEBUFFER_COMPLETE) {
            val errstr = when (status) {
                GL_FRAMEBUFFER_UNSUPPORTED -> "OpenGL framebuffer: unsupported"
                GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT -> "OpenGL framebuffer: incomplete attachment\n"
                GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT -> "OpenGL framebuffer: incomplete missing attachment\n"
                GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS -> "OpenGL framebuffer: incomplete dimensions\n"
                else -> "OpenGL framebuffer: unknown error id:0x$status\n"
            }
            Log2.error("ERROR: " + errstr + ", $from")
        }
    }

    fun clear() {
        // Outside a bind the call does nothing rather than clearing whichever framebuffer is
        // current.
        if (!viewportSaved) return
        glClear(GL_COLOR_BUFFER_BIT)
    }

    fun createColorAttachment(index: Int, textureComponents: Int, textureFilter: Int, textureWrap: Int) {
        if (framebufferHandle[0] == 0) {
            Log2.error("ERROR: Framebuffer creation has failed")
            return
        }
        if (width == 0 || height == 0) {
            Log2.error("ERROR: Wrong attachment size = ${width}x$height")
            return
        }
        // Whatever texture occupies the slot is disposed, owned or not, before it is replaced.
        attachments[index]?.dispose()
        ownedTextures[index] = Texture(
            "created color attachment",
            renderer.textureManager, width, height, textureComponents, textureFilter, textureWrap
        )
        // This attaches at once, so the framebuffer must be bound; the new texture has the current
        // size and passes the size check.
        setAttachment(index, ownedTextures[index]!!, true)
    }

    // Attaches an 8-bit stencil renderbuffer
    fun createDepthBuffer() {
        if (framebufferHandle[0] == 0) {
            Log2.error("ERROR: Framebuffer creation has failed")
            return
        }
        // Recreating replaces the previous renderbuffer; resize2 relies on this to rebuild storage
        // at the new size.
        if (depthHandle[0] != 0) glDeleteRenderbuffers(1, depthHandle, 0)
        glGenRenderbuffers(1, depthHandle, 0)
        glBindRenderbuffer(GL_RENDERBUFFER, depthHandle[0])
        glRenderbufferStorage(GL_RENDERBUFFER, GL_STENCIL_INDEX8, width, height)
        glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_STENCIL_ATTACHMENT, GL_RENDERBUFFER, depthHandle[0])
    }

    fun getAttachment(index: Int): Texture? {
        return attachments[index]
    }

    fun release() {
        // Only owned textures are disposed; textures supplied through setAttachment are left to
        // their supplier.
        ownedTextures.forEach { it?.dispose() }
        // GL objects are deleted only with a ready context, but the handles are zeroed either way,
        // so later create or set calls log a failure.
        if (renderer.isRenderReady) {
            if (depthHandle[0] != 0) glDeleteRenderbuffers(1, depthHandle, 0)
            if (framebufferHandle[0] != 0) glDeleteFramebuffers(1, framebufferHandle, 0)
        }
        framebufferHandle[0] = 0
        depthHandle[0] = 0
    }

    fun resize2(newWidth: Int, newHeight: Int) {
        if (newWidth == width && newHeight == height) return
        width = newWidth
        height = newHeight
        if (newWidth == 0 || newHeight == 0) Log2.error("ERROR: Wrong framebuffer size $newWidth" + "x$newHeight")
        val maxSize = Math.max(width, height)
        // Example: with a maximum of 4096, a 5000x300 request is stored as 4096x300.
        if (maxSize > GlCapabilities.maxTextureSize) {
            Log2.error("ERROR: FrameBuffer::resize() size is greater than maximum size ($width" + "x$height) maximum:%i")
            width = Math.min(width, GlCapabilities.maxTextureSize)
            height = Math.min(height, GlCapabilities.maxTextureSize)
        }
        GlUtils.checkGlError("FrameBuffer.resize 1")
        var count = 0
        repeat(maxAttachments) { if (attachments[it] != null) count++ }
        // With no attachments, only the stored size changes, and textures created later use it.
        if (count == 0) return
        bind()
        // Owned textures get the requested size; textures from setAttachment keep theirs.
        repeat(maxAttachments) { ownedTextures[it]?.resize(newWidth, newHeight) }
        // The stencil renderbuffer is rebuilt only if one already exists.
        if (depthHandle[0] != 0) createDepthBuffer()
        checkStatus("FrameBuffer.resize 2")
        unbind()
        GlUtils.checkGlError("FrameBuffer.resize 3")
    }

    fun setAttachment(index: Int, texture: Texture, attachNow: Boolean) {
        if (framebufferHandle[0] == 0) {
            Log2.error("ERROR: Framebuffer creation has failed")
            return
        }
        // The size must match exactly; for example, a 128x128 texture is rejected by a 256x256
        // framebuffer.
        if (texture.width != width || texture.height != height) {
            Log2.error("ERROR: Wrong texture size = ${texture.width}x${texture.height}. Requires ${width}x$height")
            return
        }
        // With attachNow false, the texture is only recorded and reaches GL at the next
        // attachAndBind(true).
        attachments[index] = texture
        if (attachNow) {
            texture.check()
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0 + index, GL_TEXTURE_2D, texture.glId, 0)
        }
    }

    /**
     * Only the bookkeeping arrays swap, ownership included; GL sees the new order after the next
     * attachAndBind(true).
     */
    fun swapAttachments(first: Int, second: Int) {
        var tmp = attachments[second]
        attachments[second] = attachments[first]
        attachments[first] = tmp
        tmp = ownedTextures[second]
        ownedTextures[second] = ownedTextures[first]
        ownedTextures[first] = tmp
    }

    fun unbind() {
        // The viewport is restored only once per bind, while the saved framebuffer binding is
        // always rebound.
        if (viewportSaved) glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3])
        glBindFramebuffer(GL_FRAMEBUFFER, savedFramebuffer[0])
        viewportSaved = false
    }
}
