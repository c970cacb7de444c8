/*
 * Copies a collection's elements into an array by walking its iterator instead of trusting its
 * reported size, so the array is trimmed when fewer elements arrive and grown when more do. One
 * method returns an Object array; the other fills the caller's typed array when it is large
 * enough.
 */
package kotlin.jvm.internal

import java.util.Arrays

object i_2 {
    /**
     * Zero-length result shared by every empty call.
     */
    private val a = arrayOfNulls<Any>(0)

    @JvmStatic
    fun a(collection: Collection<*>): Array<Any?> {
        val size = collection.size
        if (size == 0) {
            return a
        }
        val iterator = collection.iterator()
        // The size was nonzero but the iterator is already exhausted, so the collection is treated
        // as empty.
        if (!iterator.hasNext()) {
            return a
        }
        var result = arrayOfNulls<Any>(size)
        var i = 0
        while (true) {
            val nextI = i + 1
            result[i] = iterator.next()
            if (nextI >= result.size) {
                // check for comodification
                if (!iterator.hasNext()) {
                    return result
                }
                // Growth is (n*3+1)/2, so nextI 4 gives 6; if overflow leaves it no larger than
                // nextI, it is clamped to Int.MAX_VALUE - 2, and an array already that large
                // throws OutOfMemoryError.
                var newSize = nextI * 3 + 1 ushr 1
                if (newSize <= nextI) {
                    newSize = Int.MAX_VALUE - 2
                    if (nextI >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                }
                result = Arrays.copyOf(result, newSize)
            } else if (!iterator.hasNext()) {
                // Fewer elements than reported: trim to the count read.
                return Arrays.copyOf(result, nextI)
            }
            i = nextI
        }
    }

    @JvmStatic
    fun <T> b(collection: Collection<T>, array: Array<T?>): Array<T?> {
        var resultArray = array
        val size = collection.size
        if (size == 0) {
            // A null in slot 0 of a nonempty caller array marks where the contents end.
            if (resultArray.size > 0) {
                resultArray[0] = null
            }
            return resultArray
        }
        val iterator = collection.iterator()
        if (!iterator.hasNext()) {
            if (resultArray.size > 0) {
                resultArray[0] = null
            }
            return resultArray
        }
        var result = if (size <= resultArray.size) {
            resultArray
        } else {
            // The new array keeps the caller array's runtime component type, which a plain
            // arrayOfNulls could not.
            java.lang.reflect.Array.newInstance(resultArray.javaClass.componentType, size) as Array<T?>
        }
        var i = 0
        while (true) {
            val nextI = i + 1
            result[i] = iterator.next()
            if (nextI >= result.size) {
                // check for comodification
                if (!iterator.hasNext()) {
                    resultArray = result
                    return resultArray
                }
                var newSize = nextI * 3 + 1 ushr 1
                if (newSize <= nextI) {
                    newSize = Int.MAX_VALUE - 2
                    if (nextI >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                }
                result = Arrays.copyOf(result, newSize)
            } else if (!iterator.hasNext()) {
                // When the caller's array was filled in place, a null written after the last
                // element marks the end instead of copying.
                if (result === resultArray) {
                    resultArray[nextI] = null
                    return resultArray
                }
                resultArray = Arrays.copyOf(result, nextI)
                return resultArray
            }
            i = nextI
        }
    }
}
