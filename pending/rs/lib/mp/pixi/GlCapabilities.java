package rs.lib.mp.pixi;

import android.opengl.GLES20;

import kotlin.text.StringsKt;
import app.core.Log2;

/**
 * Caches GL capabilities in static fields; initialize must run on a thread with a current GL
 * context before the getters give real values.
 */
public final class GlCapabilities {
    public static final GlCapabilities INSTANCE = new GlCapabilities();
    private static int glVersion = 2;
    private static int maxAnisotropy = 1;
    private static int maxTextureSize;
    private static boolean colorBufferHalfFloat;
    private static boolean vertexArrayObjectSupported;

    private GlCapabilities() {
    }

    public final void initialize() {
        float[] tmpFloat = new float[1];
        int[] tmpInt = new int[1];
        // GL_EXTENSIONS
        String extensions = GLES20.glGetString(0x1F03);
        // Without an extensions string the method fails instead of guessing capabilities.
        if (extensions == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // GL_VERSION
        String version = GLES20.glGetString(0x1F02);
        // A missing version string is treated as ES 2.0.
        if (version == null) version = "2.0";
        // Only a version string containing "OpenGL ES 3." counts as version 3; everything else is
        // treated as 2.
        glVersion = StringsKt.contains(version, "OpenGL ES 3.", false) ? 3 : 2;
        Log2.i("glVersion=" + glVersion);
        if (StringsKt.contains(extensions, "filter_anisotropic", false)) {
            // GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT
            GLES20.glGetFloatv(0x84FF, tmpFloat, 0);
            // Capped at 8, so a reported 16 is stored as 8.
            maxAnisotropy = Math.min((int) tmpFloat[0], 8);
        } else {
            // Zero means anisotropic filtering is unavailable, unlike the field's starting value
            // of 1.
            maxAnisotropy = 0;
        }
        // GL_MAX_TEXTURE_SIZE
        GLES20.glGetIntegerv(0xD33, tmpInt, 0);
        maxTextureSize = tmpInt[0];
        // ES 3 always counts as supporting half-float color buffers; ES 2 needs the extension.
        colorBufferHalfFloat = glVersion >= 3 || StringsKt.contains(extensions, "color_buffer_half_float", false);
        // Any of the three vendor extension names is enough on ES 2.
        vertexArrayObjectSupported = glVersion >= 3 || StringsKt.contains(extensions, "OES_vertex_array_object", false) || StringsKt.contains(extensions, "ARB_vertex_array_object", false) || StringsKt.contains(extensions, "APPLE_vertex_array_object", false);
    }

    public final int getGlVersion() {
        return glVersion;
    }

    public final int getMaxAnisotropy() {
        return maxAnisotropy;
    }

    public final int getMaxTextureSize() {
        return maxTextureSize;
    }

    public final boolean isColorBufferHalfFloat() {
        return colorBufferHalfFloat;
    }

    public final boolean isVertexArrayObjectSupported() {
        return vertexArrayObjectSupported;
    }
}
