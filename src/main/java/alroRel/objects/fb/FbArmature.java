package alroRel.objects.fb;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Root table of an armature file (FlatBuffers): its armatures and the frame rate they are animated at.
 */
public final class FbArmature extends Table {

    /** Reads the root table of a buffer; the buffer's position marks the start of the data. */
    public static FbArmature getRootAsFbArmature(ByteBuffer bb) {
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return new FbArmature().__assign(bb.getInt(bb.position()) + bb.position(), bb);
    }

    public FbArmature __assign(int i, ByteBuffer bb) {
        __reset(i, bb);
        return this;
    }

    public String getName() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }

    public int getFrameRate() { int o = __offset(6); return o != 0 ? bb.getInt(o + bb_pos) : 0; }

    public FbArmatureItem armature(int j) { int o = __offset(8); return o != 0 && j >= 0 && j < __vector_len(o) ? new FbArmatureItem().__assign(__indirect(__vector(o) + j * 4), bb) : null; }

    public int getArmatureLength() { int o = __offset(8); return o != 0 ? __vector_len(o) : 0; }
}
