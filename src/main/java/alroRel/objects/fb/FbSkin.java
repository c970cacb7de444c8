/*
 * Reads a skin table in place; slots are stored as a vector of offsets to slot tables.
 */
package alroRel.objects.fb;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The skin of an armature (FlatBuffers): the slots that carry its displays.
 */
public final class FbSkin extends Table {

    public FbSkin __assign(int i, ByteBuffer bb) {
        __reset(i, bb);
        return this;
    }

    public String getName() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }

    /**
     * Returns null for an index outside 0..getSlotLength()-1 or when the skin has no slot vector.
     */
    public FbSlot slot(int j) { int o = __offset(6); return o != 0 && j >= 0 && j < __vector_len(o) ? new FbSlot().__assign(__indirect(__vector(o) + j * 4), bb) : null; }

    public int getSlotLength() { int o = __offset(6); return o != 0 ? __vector_len(o) : 0; }
}
