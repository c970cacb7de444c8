/*
 * Reads one armature table in place; bone, animation and the skin each return a new reader over
 * the same buffer, or null when the field is absent.
 */
package alroRel.objects.fb;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One armature of an armature file (FlatBuffers): its bones, skin and animations.
 */
public final class FbArmatureItem extends Table {

    public FbArmatureItem __assign(int i, ByteBuffer bb) {
        __reset(i, bb);
        return this;
    }

    public String getName() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }

    public FbBone bone(int j) { int o = __offset(6); return o != 0 && j >= 0 && j < __vector_len(o) ? new FbBone().__assign(__indirect(__vector(o) + j * 4), bb) : null; }

    public int getBoneLength() { int o = __offset(6); return o != 0 ? __vector_len(o) : 0; }

    /**
     * The skin is a single nested table, reached by following the offset stored in the field
     * itself rather than through a vector, so there is no index to check.
     */
    public FbSkin getSkin() { int o = __offset(8); return o != 0 ? new FbSkin().__assign(__indirect(o + bb_pos), bb) : null; }

    public FbAnimation animation(int j) { int o = __offset(10); return o != 0 && j >= 0 && j < __vector_len(o) ? new FbAnimation().__assign(__indirect(__vector(o) + j * 4), bb) : null; }

    public int getAnimationLength() { int o = __offset(10); return o != 0 ? __vector_len(o) : 0; }
}
