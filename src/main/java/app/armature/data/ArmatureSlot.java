package app.armature.data;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A named node of a display object (FlatBuffers): a type, a value and extra text.
 */
public final class ArmatureSlot extends Table {

    public ArmatureSlot __assign(int i, ByteBuffer bb) {
        __reset(i, bb);
        return this;
    }

    public String getName() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }

    public String getType() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }

    public String getValue() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }

    public String getExtra() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null; }
}
