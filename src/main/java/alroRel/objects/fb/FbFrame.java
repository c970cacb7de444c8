/*
 * Reads a key frame table in place; getters return null, 0, 0f or false for fields the frame
 * leaves out, so a frame with no display index reads as index 0.
 */
package alroRel.objects.fb;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A key frame (FlatBuffers): duration, transform, shown display and the action or event it fires.
 */
public final class FbFrame extends Table {

    public FbFrame __assign(int i, ByteBuffer bb) {
        __reset(i, bb);
        return this;
    }

    public String getDuration() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }

    public int getDisplayIndex() { int o = __offset(6); return o != 0 ? bb.getInt(o + bb_pos) : 0; }

    /**
     * An absent hide flag reads as false.
     */
    public boolean getHide() { int o = __offset(8); return o != 0 && bb.get(o + bb_pos) != 0; }

    public String getAction() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null; }

    public String getEvent() { int o = __offset(12); return o != 0 ? __string(o + bb_pos) : null; }

    public float getScXOffset() { int o = __offset(14); return o != 0 ? bb.getFloat(o + bb_pos) : 0f; }

    public float getScYOffset() { int o = __offset(16); return o != 0 ? bb.getFloat(o + bb_pos) : 0f; }

    /**
     * The transform is a nested table reached by its offset; each call wraps a new FbTransform,
     * and null means the frame carries none.
     */
    public FbTransform getTransform() { int o = __offset(18); return o != 0 ? new FbTransform().__assign(__indirect(o + bb_pos), bb) : null; }
}
