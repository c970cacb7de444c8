package device;

import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import rs.lib.android.RsAndroidNative;
import rs.lib.android.RsAndroidNativeImage;
import rs.lib.android.RsAndroidNativePhysics;
import rs.lib.android.RsAndroidNativeSpine;
import rs.lib.android.bitmap.TextureUtil;

/**
 * Stands in for the app's native library (rslibMp), which the project does not hold and which
 * cannot load here. Joined through src/test/resources/robolectric.properties (shadows, and
 * instrumentedPackages=rs.lib.android so that its native methods can be shadowed; a native method
 * without a stand-in answers 0, null or false).
 */
public final class NativeLibrary {
    private NativeLibrary() {
    }

    /** Physics: an empty world. Worlds and bodies get handles and nothing moves; shapes other
     * than the ground plane and joints are not here. */
    @Implements(RsAndroidNativePhysics.class)
    public static class Physics {
        private static final AtomicLong handles = new AtomicLong();

        @Implementation
        protected long createWorld(float gravityX, float gravityY) {
            return handles.incrementAndGet();
        }

        @Implementation
        protected long createBody(long world, float bodyType, float shapeIndex, float posX, float posY, float rotation,
                                  float mass, float friction, float restitution) {
            return handles.incrementAndGet();
        }

        @Implementation
        protected void destroyWorld(long world) {
        }

        @Implementation
        protected void addPlaneShape(long world, float rotation) {
        }

        @Implementation
        protected void updateWorld(long world, float timeSeconds) {
        }

        @Implementation
        protected void clearWorld(long world) {
        }

        @Implementation
        protected void setWind(long world, float windX, float windY) {
        }

        @Implementation
        protected void addBoxShape(long world, float halfWidth, float halfHeight, float restitution) {
            throw new UnsupportedOperationException("no physics shapes here");
        }

        @Implementation
        protected void addConvexShape(long world, float[] points, float restitution) {
            throw new UnsupportedOperationException("no physics shapes here");
        }

        @Implementation
        protected long createJointBall(long world, long bodyA, float bodyB, float anchorX, float anchorY, float anchorZ) {
            throw new UnsupportedOperationException("no physics joints here");
        }
    }

    /** Texture notices do nothing; buffer data goes to GLES20; the flag cloth is not here. */
    @Implements(RsAndroidNative.class)
    public static class Bridge {
        @Implementation
        protected void onTextureLoad(int glsurfaceIndex, int texWidth, int texHeight, int userData) {
        }

        @Implementation
        protected void glBufferDataF(int target, long size, float[] data, int usage) {
            GLES20.glBufferData(target, (int) size, data == null ? null : FloatBuffer.wrap(data), usage);
        }

        @Implementation
        protected void glBufferDataS(int target, long size, short[] data, int usage) {
            GLES20.glBufferData(target, (int) size, data == null ? null : ShortBuffer.wrap(data), usage);
        }

        @Implementation
        protected void flagSimulate(float dt, float windX, float[] x, float[] y, float[] vx, float[] vy, float[] size, float[] velo, int[] veloDir) {
            throw new UnsupportedOperationException("no flag cloth here");
        }

        @Implementation
        protected void flagUpdateVertices(float tension, float angleL, float[] x, float[] y, short[] size) {
            throw new UnsupportedOperationException("no flag cloth here");
        }
    }

    /** Image size info: width and height, read by BitmapFactory. */
    @Implements(RsAndroidNativeImage.class)
    public static class Image {
        @Implementation
        protected boolean getBasicInfo(byte[] bytes, int[] metrics) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (options.outWidth <= 0) return false;
            metrics[0] = options.outWidth;
            metrics[1] = options.outHeight;
            return true;
        }
    }

    /** Spine skeletons are not here. */
    @Implements(RsAndroidNativeSpine.class)
    public static class Spine {
        @Implementation
        protected int loadSkeleton(rs.lib.mp.pixi.MpPixiRenderer renderer, String pathName, String[] names, byte[] atlasBytes,
                                   byte[][] textureData, long[] metrics) {
            throw new UnsupportedOperationException("no Spine skeletons here");
        }
    }

    /** The bytes that TextureUtil.bitmapToBytes writes are already R, G, B, A. */
    @Implements(TextureUtil.class)
    public static class Texture {
        @Implementation
        protected void convert_argb_to_rgba(byte[] bytes, int colorFormat) {
        }
    }
}
