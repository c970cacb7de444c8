/*
 * Reads a transform table in place; every float getter returns 0f when its field is absent, which
 * includes the scales, so a transform written without scale reads as scale 0, not 1.
 */
package alroRel.objects.fb;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A transform (FlatBuffers): position, skew and scale; the pivot is kept as text.
 */
public final class FbTransform extends Table {

    public FbTransform __assign(int i, ByteBuffer bb) {
        __reset(i, bb);
        return this;
    }

    public float getX() { int o = __offset(4); return o != 0 ? bb.getFloat(o + bb_pos) : 0f; }

    public float getY() { int o = __offset(6); return o != 0 ? bb.getFloat(o + bb_pos) : 0f; }

    public float getSkX() { int o = __offset(8); return o != 0 ? bb.getFloat(o + bb_pos) : 0f; }

    public float getSkY() { int o = __offset(10); return o != 0 ? bb.getFloat(o + bb_pos) : 0f; }

    public float getScX() { int o = __offset(12); return o != 0 ? bb.getFloat(o + bb_pos) : 0f; }

    public float getScY() { int o = __offset(14); return o != 0 ? bb.getFloat(o + bb_pos) : 0f; }

    /**
     * Absent pivot strings read as null; turning them into numbers is up to the caller.
     */
    public String getPX() { int o = __offset(16); return o != 0 ? __string(o + bb_pos) : null; }

    public String getPY() { int o = __offset(18); return o != 0 ? __string(o + bb_pos) : null; }
}
