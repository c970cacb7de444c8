/*
 * Singleton that binds the image-processing API to JNI native methods, so every operation runs in
 * native code and the class keeps no state. Pixel data travels as byte arrays, and most calls also
 * pass an int metrics array alongside the bytes.
 */
package rs.lib.android;

import platform.NativeImageApi;

public final class RsAndroidNativeImage implements NativeImageApi {
    public static final RsAndroidNativeImage INSTANCE = new RsAndroidNativeImage();

    /**
     * The private constructor keeps INSTANCE as the only instance.
     */
    private RsAndroidNativeImage() {
    }

    @Override
    public native boolean getBasicInfo(byte[] bytes, int[] metrics);

    @Override
    public native byte[] loadFromMemory(byte[] bytes, int length, int[] metrics);

    @Override
    public native byte[] resize(byte[] bytes, int[] metrics, int width, int height, int kernel, boolean fit);

    @Override
    public native void gaussianBlur(byte[] bytes, int[] metrics, int radius, int passes);

    @Override
    public native void setTransparentColor(byte[] bytes, int colorValue, long transparentArgb);

    @Override
    public native void invert(byte[] bytes);

    @Override
    public native void blend(byte[] src, byte[] dst, int[] metrics, int mode);

    @Override
    public native void copyChannel(byte[] src, byte[] dst, int srcChannel, int dstChannel, int channelCount);
}
