package app.armature.data;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Root table of a texture atlas file (FlatBuffers): the regions of the atlas, kept as its bones.
 */
public final class ArmatureRoot extends Table {

    /** Reads the root table of a buffer; the buffer's position marks the start of the data. */
    public static ArmatureRoot fromBuffer(ByteBuffer bb) {
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return new ArmatureRoot().__assign(bb.getInt(bb.position()) + bb.position(), bb);
    }

    public ArmatureRoot __assign(int i, ByteBuffer bb) {
        __reset(i, bb);
        return this;
    }

    public String getName() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }

    public ArmatureRegion getBone(int j) { int o = __offset(6); return o != 0 && j >= 0 && j < __vector_len(o) ? new ArmatureRegion().__assign(__indirect(__vector(o) + j * 4), bb) : null; }

    public int getBonesLength() { int o = __offset(6); return o != 0 ? __vector_len(o) : 0; }
}
