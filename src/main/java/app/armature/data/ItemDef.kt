/*
 * Reads a FlatBuffers table with four optional strings from a shared ByteBuffer. Each accessor
 * finds its vtable slot and returns null when that field was not written.
 */
package app.armature.data

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

class ItemDef : Table() {

    fun __init(_i: Int, _bb: ByteBuffer) {
        __reset(_i, _bb)
    }

    /**
     * Moves this same object to a new table position, so one instance can be reused across vector
     * entries.
     */
    fun initAt(_i: Int, _bb: ByteBuffer): ItemDef {
        __init(_i, _bb); return this
    }

    fun kind(): String? { val o = __offset(4); return if (o != 0) __string(o + bb_pos) else null }
    fun ref(): String? { val o = __offset(6); return if (o != 0) __string(o + bb_pos) else null }
    fun label(): String? { val o = __offset(8); return if (o != 0) __string(o + bb_pos) else null }
    fun value(): String? { val o = __offset(10); return if (o != 0) __string(o + bb_pos) else null }

    companion object {
    }
}
