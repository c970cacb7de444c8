package graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers of the photo editor: the masks and undo snapshots are kept as PNG bytes
 * (lossless, so a mask decodes back pixel for pixel) and turned back into mutable bitmaps that
 * a Canvas can draw on.
 */
public final class BitmapCodec {
    private BitmapCodec() {
    }

    /** Recycles the bitmap unless it is null or recycled already. */
    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /** Compresses the bitmap to PNG bytes. */
    public static byte[] encode(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
            throw new IllegalStateException("Failed to encode bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
        return out.toByteArray();
    }

    /** Decodes PNG (or any image) bytes into a mutable ARGB_8888 bitmap. */
    public static Bitmap decode(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap result = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (result == null) {
            throw new IllegalStateException("Failed to decode bitmap of " + data.length + " bytes");
        }
        return result;
    }

    /** A mutable copy of the bitmap, with its size and config. */
    public static Bitmap copy(Bitmap source) {
        Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        return source.copy(config, true);
    }

    /** A new mutable, fully transparent ARGB_8888 bitmap. */
    public static Bitmap createBitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /** An empty (fully transparent) mask of the photo's size. */
    public static Bitmap createMask(Bitmap photo) {
        return createBitmap(photo.getWidth(), photo.getHeight());
    }
}
