/*
 * Reads one atlas region in place from a FlatBuffers buffer; ArmatureRoot.getBone positions each
 * instance through __assign. Each getter returns null when its field was not written.
 */
package app.armature.data;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A region of a texture atlas (FlatBuffers); every field is kept as text.
 */
public final class ArmatureRegion extends Table {

    public ArmatureRegion __assign(int i, ByteBuffer bb) {
        __reset(i, bb);
        return this;
    }

    public String getName() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }

    public String getRegionName() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }

    public String getAtlasName() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }

    public String getPath() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null; }

    /**
     * Frame, offset and rotated come back as unparsed text, so callers parse them.
     */
    public String getFrame() { int o = __offset(12); return o != 0 ? __string(o + bb_pos) : null; }

    public String getOffset() { int o = __offset(14); return o != 0 ? __string(o + bb_pos) : null; }

    public String getRotated() { int o = __offset(16); return o != 0 ? __string(o + bb_pos) : null; }
}
