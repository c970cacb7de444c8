/*
 * Reads an animation table in place from its buffer: each getter finds its field through the
 * table's vtable and returns null, 0 or 0f when the field was not written.
 */
package alroRel.objects.fb;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An animation of an armature (FlatBuffers): its frames and one timeline per bone.
 */
public final class FbAnimation extends Table {

    public FbAnimation __assign(int i, ByteBuffer bb) {
        __reset(i, bb);
        return this;
    }

    public String getName() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }

    public float getDuration() { int o = __offset(6); return o != 0 ? bb.getFloat(o + bb_pos) : 0f; }

    public int getLoop() { int o = __offset(8); return o != 0 ? bb.getInt(o + bb_pos) : 0; }

    public int getScale() { int o = __offset(10); return o != 0 ? bb.getInt(o + bb_pos) : 0; }

    /**
     * Each element of the vector is a 4-byte offset to a frame table; an index outside
     * 0..getFrameLength()-1 gives null, and each call makes a new FbFrame.
     */
    public FbFrame frame(int j) { int o = __offset(12); return o != 0 && j >= 0 && j < __vector_len(o) ? new FbFrame().__assign(__indirect(__vector(o) + j * 4), bb) : null; }

    public int getFrameLength() { int o = __offset(12); return o != 0 ? __vector_len(o) : 0; }

    public FbTimeline timeline(int j) { int o = __offset(14); return o != 0 && j >= 0 && j < __vector_len(o) ? new FbTimeline().__assign(__indirect(__vector(o) + j * 4), bb) : null; }

    public int getTimelineLength() { int o = __offset(14); return o != 0 ? __vector_len(o) : 0; }
}
