/*
 * Reads a FlatBuffers metadata table with seven optional string fields. Each accessor looks up its
 * vtable slot (4, 6, …, 16) and returns null when the field is absent from the buffer.
 */
package app.armature.data

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

class MetaDef : Table() {

    fun __init(_i: Int, _bb: ByteBuffer) {
        __reset(_i, _bb)
    }

    /**
     * Repositions this instance rather than creating a new one, so callers can reuse it.
     */
    fun initAt(_i: Int, _bb: ByteBuffer): MetaDef {
        __init(_i, _bb); return this
    }

    fun icon(): String? { val o = __offset(4); return if (o != 0) __string(o + bb_pos) else null }
    fun color(): String? { val o = __offset(6); return if (o != 0) __string(o + bb_pos) else null }
    /**
     * Unlike its neighbours, name is a property, but it is read the same way, from slot 8.
     */
    val name: String? get() { val o = __offset(8); return if (o != 0) __string(o + bb_pos) else null }
    fun descriptionText(): String? { val o = __offset(10); return if (o != 0) __string(o + bb_pos) else null }
    fun author(): String? { val o = __offset(12); return if (o != 0) __string(o + bb_pos) else null }
    fun owner(): String? { val o = __offset(14); return if (o != 0) __string(o + bb_pos) else null }
    fun version(): String? { val o = __offset(16); return if (o != 0) __string(o + bb_pos) else null }

    companion object {
    }
}
