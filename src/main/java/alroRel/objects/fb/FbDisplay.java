package alroRel.objects.fb;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A display of a slot (FlatBuffers): an image or armature by name, placed by its transform.
 */
public final class FbDisplay extends Table {

    public FbDisplay __assign(int i, ByteBuffer bb) {
        __reset(i, bb);
        return this;
    }

    public String getName() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }

    public String getType() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }

    public FbTransform getTransform() { int o = __offset(8); return o != 0 ? new FbTransform().__assign(__indirect(o + bb_pos), bb) : null; }
}
