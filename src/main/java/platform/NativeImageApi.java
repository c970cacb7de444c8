package platform;

/**
 * Image operations done in native code on raw pixel bytes; metrics carry width, height and channels.
 */
public interface NativeImageApi {
    boolean getBasicInfo(byte[] bytes, int[] metrics);
    byte[] loadFromMemory(byte[] bytes, int length, int[] metrics);
    byte[] resize(byte[] bytes, int[] metrics, int width, int height, int kernel, boolean fit);
    void gaussianBlur(byte[] bytes, int[] metrics, int radius, int passes);
    void setTransparentColor(byte[] bytes, int colorValue, long transparentArgb);
    void invert(byte[] bytes);
    void blend(byte[] src, byte[] dst, int[] metrics, int mode);
    void copyChannel(byte[] src, byte[] dst, int srcChannel, int dstChannel, int channelCount);
}
