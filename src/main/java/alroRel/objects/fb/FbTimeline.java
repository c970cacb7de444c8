/*
 * Reads a timeline table in place; its scalar fields read as 0f when absent, and its frames come
 * from a vector of offsets to frame tables.
 */
package alroRel.objects.fb;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A timeline of an animation (FlatBuffers): the frames of one bone, with scale, offset and pivot.
 */
public final class FbTimeline extends Table {

    public FbTimeline __assign(int i, ByteBuffer bb) {
        __reset(i, bb);
        return this;
    }

    public String getName() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }

    public float getScale() { int o = __offset(6); return o != 0 ? bb.getFloat(o + bb_pos) : 0f; }

    public float getOffset() { int o = __offset(8); return o != 0 ? bb.getFloat(o + bb_pos) : 0f; }

    /**
     * Pivot coordinates here are floats, unlike the text pivot of FbTransform.
     */
    public float getPX() { int o = __offset(10); return o != 0 ? bb.getFloat(o + bb_pos) : 0f; }

    public float getPY() { int o = __offset(12); return o != 0 ? bb.getFloat(o + bb_pos) : 0f; }

    /**
     * Returns a new FbFrame reader over the same buffer, or null for an index outside
     * 0..getFrameLength()-1 or a missing vector.
     */
    public FbFrame frame(int j) { int o = __offset(14); return o != 0 && j >= 0 && j < __vector_len(o) ? new FbFrame().__assign(__indirect(__vector(o) + j * 4), bb) : null; }

    public int getFrameLength() { int o = __offset(14); return o != 0 ? __vector_len(o) : 0; }
}
