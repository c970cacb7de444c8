/*
 * Reads one node of a display-object tree straight out of a FlatBuffers buffer. Each getter finds
 * its field through __offset and returns null, or 0 for the counts, when the field was not
 * written. Slots and children come back as new wrapper objects over the same buffer on each call,
 * so the tree is walked by index together with the count methods.
 */
package app.armature.data;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A display object tree node (FlatBuffers): its nodes, its region slot and its children.
 */
public final class ArmatureDisplayObject extends Table {

    /** Reads the root table of a buffer; the buffer's position marks the start of the data. */
    public static ArmatureDisplayObject fromBuffer(ByteBuffer bb) {
        // FlatBuffers data is little-endian; this also changes the byte order of the caller's
        // buffer.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // The first int is the root table's offset from the position: with position 8 and a stored
        // 16, the table starts at 24.
        return new ArmatureDisplayObject().__assign(bb.getInt(bb.position()) + bb.position(), bb);
    }

    public ArmatureDisplayObject __assign(int i, ByteBuffer bb) {
        __reset(i, bb);
        return this;
    }

    public String getName() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }

    public String getTag() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }

    public String getKind() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }

    public String getType() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null; }

    public String getLabel() { int o = __offset(12); return o != 0 ? __string(o + bb_pos) : null; }

    public String getPath() { int o = __offset(14); return o != 0 ? __string(o + bb_pos) : null; }

    public String getTexture() { int o = __offset(16); return o != 0 ? __string(o + bb_pos) : null; }

    public String getParentName() { int o = __offset(18); return o != 0 ? __string(o + bb_pos) : null; }

    public String getSourceName() { int o = __offset(20); return o != 0 ? __string(o + bb_pos) : null; }

    public ArmatureSlot getSlot() { int o = __offset(22); return o != 0 ? new ArmatureSlot().__assign(__indirect(o + bb_pos), bb) : null; }

    /**
     * Vector entries are 4-byte offsets, so entry j sits at __vector(o) + j * 4; an index out of
     * range yields null instead of throwing.
     */
    public ArmatureSlot getNode(int j) { int o = __offset(24); return o != 0 && j >= 0 && j < __vector_len(o) ? new ArmatureSlot().__assign(__indirect(__vector(o) + j * 4), bb) : null; }

    public int getNodeCount() { int o = __offset(24); return o != 0 ? __vector_len(o) : 0; }

    public ArmatureDisplayObject getChild(int j) { int o = __offset(26); return o != 0 && j >= 0 && j < __vector_len(o) ? new ArmatureDisplayObject().__assign(__indirect(__vector(o) + j * 4), bb) : null; }

    public int getChildCount() { int o = __offset(26); return o != 0 ? __vector_len(o) : 0; }
}
