/*
 * Reads a tree-shaped FlatBuffers table. It holds string fields, a vector of child ObjectDef
 * tables, one nested ItemDef style and a vector of ItemDef items. fromBuffer locates the root
 * table, and the other accessors read fields lazily through vtable offsets. An absent field gives
 * null, or 0 for lengths.
 */
package app.armature.data

import com.google.flatbuffers.Table
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ObjectDef : Table() {

    fun __init(_i: Int, _bb: ByteBuffer) {
        __reset(_i, _bb)
    }

    fun initAt(_i: Int, _bb: ByteBuffer): ObjectDef {
        __init(_i, _bb); return this
    }

    fun tag(): String? { val o = __offset(4); return if (o != 0) __string(o + bb_pos) else null }
    fun group(): String? { val o = __offset(6); return if (o != 0) __string(o + bb_pos) else null }
    val name: String? get() { val o = __offset(8); return if (o != 0) __string(o + bb_pos) else null }
    val type: String? get() { val o = __offset(10); return if (o != 0) __string(o + bb_pos) else null }
    fun title(): String? { val o = __offset(12); return if (o != 0) __string(o + bb_pos) else null }
    fun source(): String? { val o = __offset(14); return if (o != 0) __string(o + bb_pos) else null }
    fun path(): String? { val o = __offset(16); return if (o != 0) __string(o + bb_pos) else null }
    fun key(): String? { val o = __offset(18); return if (o != 0) __string(o + bb_pos) else null }
    /**
     * Returns 0 when the children vector is absent, so a loop bounded by it reads nothing.
     */
    fun childrenLength(): Int { val o = __offset(20); return if (o != 0) __vector_len(o) else 0 }
    fun children(j: Int): ObjectDef? = children(ObjectDef(), j)
    /**
     * j is not range-checked here. Element j sits j*4 bytes into the vector, for example j=2 at 8
     * bytes, and __indirect follows the relative offset stored there. Passing obj reuses that
     * instance.
     */
    fun children(obj: ObjectDef, j: Int): ObjectDef? {
        val o = __offset(20)
        return if (o != 0) obj.initAt(__indirect(__vector(o) + j * 4), bb) else null
    }
    fun style(): ItemDef? = style(ItemDef())
    /**
     * The style table is reached through the relative offset stored at the field itself.
     */
    fun style(obj: ItemDef): ItemDef? {
        val o = __offset(22)
        return if (o != 0) obj.initAt(__indirect(o + bb_pos), bb) else null
    }
    /**
     * Returns 0 when the items vector is absent.
     */
    fun itemsLength(): Int { val o = __offset(24); return if (o != 0) __vector_len(o) else 0 }
    fun items(j: Int): ItemDef? = items(ItemDef(), j)
    fun items(obj: ItemDef, j: Int): ItemDef? {
        val o = __offset(24)
        return if (o != 0) obj.initAt(__indirect(__vector(o) + j * 4), bb) else null
    }
    fun description(): String? { val o = __offset(26); return if (o != 0) __string(o + bb_pos) else null }

    companion object {
        fun fromBuffer(_bb: ByteBuffer): ObjectDef = fromBuffer(_bb, ObjectDef())

        fun fromBuffer(_bb: ByteBuffer, obj: ObjectDef): ObjectDef {
            // Sets the caller's buffer to little-endian, because FlatBuffers data is stored that
            // way.
            _bb.order(ByteOrder.LITTLE_ENDIAN)
            // The root offset is an int at the current position, relative to that position. For
            // example, position 0 holding 12 puts the table at 12.
            val start = _bb.position() + _bb.getInt(_bb.position())
            return obj.initAt(start, _bb)
        }
    }
}
