/*
 * Reads color attributes from a style resource into the four fields of a Padding. textColor goes
 * into left on all versions. On Android 10 and later, colorBackground, textColorPrimary and
 * colorAccent go into right, bottom and top. Attributes the style does not define leave their
 * field as Padding() created it.
 */
package app.android

import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.Color
import android.os.Build
import androidx.annotation.RequiresApi

fun Resources.Theme.obtainThemeColors(resId: Int, attrs: IntArray): Padding {
    val typedArray = obtainStyledAttributes(resId, attrs)
    val result = Padding()
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            readColorAttrs(attrs, typedArray, result)
        }
        // Only attributes the style defines appear, so indexCount can be below attrs.size. For
        // attrs [colorBackground, textColor] with only textColor defined, indexCount is 1,
        // getIndex(0) is 1, and only left is set.
        if (typedArray.indexCount >= 1) {
            for (i in 0 until typedArray.indexCount) {
                // Looks attrs up by the attribute index that the TypedArray reports for position i.
                val index = typedArray.getIndex(i)
                if (attrs[index] == android.R.attr.textColor) {
                    result.left = typedArray.getColor(index, Color.TRANSPARENT)
                }
            }
        }
    } finally {
        // Recycled in finally so the TypedArray is released even when a read throws.
        typedArray.recycle()
    }
    return result
}

@RequiresApi(Build.VERSION_CODES.Q)
private fun readColorAttrs(
    source: IntArray,
    typedArray: TypedArray,
    result: Padding,
) {
    // Throws IllegalStateException if called below Android 10.
    check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
    if (typedArray.indexCount <= 0) return
    for (i in 0..<typedArray.indexCount) {
        val index = typedArray.getIndex(i)
        val attr: Int = source[index]
        if (attr == android.R.attr.colorBackground) {
            result.right = typedArray.getColor(index, Color.TRANSPARENT)
        } else if (attr == android.R.attr.textColorPrimary) {
            result.bottom = typedArray.getColor(index, Color.TRANSPARENT)
        } else if (attr == android.R.attr.colorAccent) {
            result.top = typedArray.getColor(index, Color.TRANSPARENT)
        }
    }
}
