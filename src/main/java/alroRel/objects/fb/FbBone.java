/*
 * Reads a bone table in place; the parent comes back as a name string, not as a reader of the
 * parent bone.
 */
package alroRel.objects.fb;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A bone of an armature (FlatBuffers): its parent bone by name, length and rest transform.
 */
public final class FbBone extends Table {

    public FbBone __assign(int i, ByteBuffer bb) {
        __reset(i, bb);
        return this;
    }

    public String getName() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }

    public String getParent() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }

    /**
     * Length is stored as an int, so a missing one reads as 0.
     */
    public int getLength() { int o = __offset(8); return o != 0 ? bb.getInt(o + bb_pos) : 0; }

    /**
     * An absent flag reads as false, and any nonzero byte as true.
     */
    public boolean getInheritRotation() { int o = __offset(10); return o != 0 && bb.get(o + bb_pos) != 0; }

    public boolean getInheritScale() { int o = __offset(12); return o != 0 && bb.get(o + bb_pos) != 0; }

    public FbTransform getTransform() { int o = __offset(14); return o != 0 ? new FbTransform().__assign(__indirect(o + bb_pos), bb) : null; }
}
