/*
 * Splits a text field's string into lines and builds one positioned TextureBitmap per glyph.
 * layoutText asks findLineBreak for each next character range, then classifies characters into
 * direction runs and positions the runs. Right-to-left letter words become single glyphs from the
 * font's GlyphCache, so run counts are glyph counts. The text field's glyph, line start and line
 * width lists and its line range are filled in place.
 */
package app.android.text

import app.text2.FontMetrics
import app.text2.GlyphMetrics
import app.text2.TextField
import text.CharClass
import math.MathUtils
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureBitmap
import kotlin.math.abs

/**
 * Text layout that reorders right-to-left runs
 */
class TextFieldLayout(private val textField: TextField) {
    private lateinit var text: String
    private val container: DisplayObjectContainer = textField.glyphContainer
    /**
     * Runs of the current line, each packed as its glyph count in the low 16 bits and its
     * direction above them; 3 left-to-right glyphs pack as 3 or 65536 = 65539.
     */
    private val runs = ArrayList<Int>()
    private val glyphs: MutableList<TextureBitmap>
    private val lineStarts: MutableList<Int>
    private val lineWidths: MutableList<Float>
    private val lineRange: TextField.CharRange

    init {
        glyphs = textField.glyphs
        lineStarts = textField.lineStarts
        lineWidths = textField.lineWidths
        lineRange = textField.lineRange
    }

    /**
     * True when the code lies in one of the listed half-open ranges; this decides where whole-word
     * glyphs start.
     */
    private fun isRtl(i: Int): Boolean {
        return if (1424 <= i && i < 1536) {
            true
        } else if (1536 <= i && i < 1792) {
            true
        } else if (1872 <= i && i < 1920) {
            true
        } else if (2208 <= i && i < 2304) {
            true
        } else if (64336 <= i && i < 65024) {
            true
        } else if (65136 <= i && i < 65280) {
            true
        } else if (68224 <= i && i < 68256) {
            true
        } else if (68192 <= i && i < 68224) {
            true
        } else if (126464 <= i && i < 126720) {
            true
        } else {
            64336 <= i && i < 65024
        }
    }

    /**
     * finds line break
     * from <pre>start</pre> (including) up to <pre>end</pre> (excluding)
     * returns false if start is not before end
     * fills result with indexes of line (including start index, excluding end)
     */
    private fun findLineBreak(start: Int, end: Int, fontMetrics: FontMetrics, result: TextField.CharRange): Boolean {
        // Leading spaces and newlines are skipped; if only they remain, the false result ends the
        // layout loop.
        var start = start
        var i = start
        while (i < end) {
            val c = text[i]
            if (c != ' ' && c != '\n') {
                start = i
                break
            }
            i++
        }
        if (start >= end) {
            return false
        }
        var j = start

        // cache maxWidth
        val maxWith = textField.getMaxWidth()
        // length of accumulated line (pixels)
        var linePixels = 0f
        while (j < end) {
            var letter = text[j]
            // At a newline the range ends just after the last character that is not a space, CR or
            // newline; start itself is not whitespace, so the back scan always returns.
            if ('\n' == letter && start <= j) {
                // scan back over trailing whitespace
                var k = j
                while (true) {
                    letter = text[k]
                    if (letter != '\r' && letter != ' ' && letter != '\n') {
                        result.start = start
                        result.end = k + 1
                        return true
                    }
                    if (k == start) {
                        break
                    }
                    k--
                }
            }
            // glyph for character
            var glyph: GlyphMetrics? = null
            // A right-to-left character begins a word that is measured as one GlyphCache glyph, up
            // to the first character that is not right-to-left or not a letter. If the word runs
            // to end, the loop stops and the rest becomes the line; otherwise j moves to the
            // word's last character.
            if (isRtl(letter.code)) {
                var k = j + 1
                while (k < end) {
                    val nextChar = text[k]
                    if (!isRtl(nextChar.code) || !Character.isLetter(nextChar.code)) {
                        val s: String = text.substring(j, k)
                        val glyphCache = (fontMetrics as AndroidFont).glyphCache
                        if (glyphCache == null) {
                            throw IllegalStateException("Required value was null.".toString())
                        }
                        glyph = glyphCache.getGlyph(s)
                        break
                    }
                    k++
                }
                if (k == end) {
                    // no more characters
                    break
                }
                j = k - 1
            } else {
                glyph = fontMetrics.getGlyph(letter)
            }
            if (glyph != null) {
                linePixels += glyph.advance
                // A NaN max width disables wrapping. Past the limit, the scan looks from j - 1
                // down to start + 1 for a space and ends the line before it; without one, the line
                // keeps growing. Example: "ab cd" with advances of 10 and a limit of 25 overflows
                // at index 2 (30) with no earlier space, then at index 3 (40) finds the space at
                // 2, giving [0, 2).
                if (!maxWith.isNaN() && linePixels > maxWith) {
                    var k = j - 1
                    val lineStartPlus = start + 1
                    while (lineStartPlus <= k) {
                        val lineLetter = text[k]
                        if (lineLetter == ' ') {
                            j = k
                            result.start = start
                            result.end = j
                            return true
                        }
                        if (k == lineStartPlus) {
                            break
                        }
                        k--
                    }
                }
            }
            j++
        }
        result.start = start
        result.end = end
        return true
    }

    fun layoutText() {
        text = textField.text
        val fontMetrics = textField.fontManager.getFontCache(textField.style)
        // The font must be an AndroidFont whose cache exists, which needs
        // Strings.useAndroidTextLayout to have been set when the font was created.
        val glyphCache = (fontMetrics as AndroidFont).glyphCache
        if (glyphCache == null) {
            throw IllegalStateException("Required value was null.".toString())
        }
        val length = text.length
        lineStarts.clear()
        lineWidths.clear()
        glyphs.clear()
        container.removeChildren()
        var glyphCount = glyphs.size
        val textLineHeight = fontMetrics.height.toFloat()
        var textWidth = 0f
        var newTextHeight = 0f
        var glyphIndex = 0
        var start = 0

        // one iteration per line
        while (findLineBreak(start, length, fontMetrics, lineRange)) {
            // Together with the final entry added after the loop, line i owns glyphs lineStarts[i]
            // until lineStarts[i + 1].
            lineStarts.add(glyphIndex)
            runs.clear()
            val realString = text.substring(lineRange.start, lineRange.end)
            var lineX: Float
            if (realString !== "") {
                // j is string index in `text`
                var j = lineRange.start
                var prevRunDir = -1
                var prevPrevRunDir = -1
                var runLength = 0
                var runDir = 0
                var prevPrevRunLength = 0
                var prevRunLength = 0
                var lineAdvance = 0f
                while (j < lineRange.end) {
                    val c = text[j]

                    // 1: left-to-right or neutral, 0: right-to-left, apostrophe or hyphen, 2: separator
                    val directionality = Character.getDirectionality(c.code)
                    var dir = if (directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT &&
                        directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC &&
                        directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING &&
                        directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE &&
                        c != '\'' && c != '-'
                    ) 1 else 0
                    if (CharClass.isSeparator(c)) {
                        dir = 2
                    }

                    // While no advance has accumulated, the character opens the run with its own
                    // direction; after that, it is compared with the open run.
                    val currentRunDir = if (lineAdvance == 0f) dir else runDir
                    if (currentRunDir != dir) {
                        // A closing left-to-right run that follows separator and left-to-right
                        // runs pops those two and absorbs their lengths, so runs of 3, 1 and 3
                        // become one run of 7.
                        if (currentRunDir == 1 && prevRunDir == 2 && prevPrevRunDir == 1) {
                            // merge left-to-right, separator, left-to-right into one run
                            val size = runs.size
                            runs.removeAt(size - 1)
                            runs.removeAt(size - 2)
                            runLength += prevPrevRunLength + prevRunLength
                            prevRunDir = -1
                            prevPrevRunLength = -1
                        } else {
                            prevPrevRunLength = prevRunLength
                        }
                        runs.add(runLength or (currentRunDir shl 16))
                        prevPrevRunDir = prevRunDir
                        prevRunLength = runLength
                        runDir = dir
                        runLength = 0
                        prevRunDir = currentRunDir
                    } else {
                        runDir = currentRunDir
                    }
                    // Counted per glyph, so a right-to-left word adds 1 however long it is.
                    runLength++

                    // right-to-left letters are rendered as one glyph per word
                    var k = j
                    val glyph = if (isRtl(c.code) && Character.isLetter(c.code)) {
                        k = j + 1
                        while (k < length && isRtl(text[k].code)) {
                            k++
                        }
                        val s: String = text.substring(j, k)
                        // k ends on the word's last character, so j = k + 1 resumes after it.
                        k--
                        glyphCache.getGlyph(s)
                    } else {
                        fontMetrics.getGlyph(c)
                    }

                    val newGlyph = glyphIndex >= glyphCount
                    if (newGlyph) {
                        val frame = TextureBitmap(glyph.region, true)
                        frame.name = "" + c
                        frame.setFrameMode(textField.renderMode)
                        glyphs.add(frame)
                        container.addChild(frame)
                        glyphCount++
                    }
                    val frame = glyphs[glyphIndex]
                    if (!newGlyph) {
                        frame.setTexture(checkNotNull(glyph.region))
                    }
                    frame.x = glyph.offsetX
                    // scaleX holds the advance until the runs are positioned
                    frame.scaleX = glyph.advance
                    // y combines the negated font ascent, the height of earlier lines and the
                    // glyph's top offset from its bounds.
                    frame.y = -fontMetrics.ascent.toFloat() + newTextHeight + glyph.offsetY
                    frame.setColorTransform(textField.getColorTransform())
                    frame.isVisible = true
                    lineAdvance += glyph.advance
                    glyphIndex++
                    j = k + 1
                }

                // The last open run is closed with the same merge rule.
                if (runLength > 0) {
                    if (runDir == 1 && prevRunDir == 2 && prevPrevRunDir == 1) {
                        val size = runs.size
                        runs.removeAt(size - 1)
                        runs.removeAt(size - 2)
                        runLength += prevPrevRunLength + prevRunLength
                    }
                    runs.add(runLength or (runDir shl 16))
                }

                // runs are placed from the last one; glyphs keep their order only in left-to-right runs
                var lastGlyph = glyphIndex - 1
                val runCount = runs.size
                lineX = 0f
                // Runs are visited last first, and lastGlyph is the highest glyph index of the
                // current run. Example: runs [LTR 2, RTL 3] over glyphs 0 to 4 place 4, 3, 2 and
                // then 0, 1 from the left.
                for (runIndex in 0 until runCount) {
                    val runState = runs[runCount - runIndex - 1]
                    val direction = runState shr 16
                    val count = runState and 0xffff
                    for (n in 0 until count) {
                        val glyph1 = glyphs[lastGlyph - if (direction == 1) count - n - 1 else n]
                        // The advance parked in scaleX moves the pen, and scaleX returns to 1
                        // before drawing.
                        val x = glyph1.x
                        val scaleX = glyph1.scaleX
                        glyph1.scaleX = 1f
                        glyph1.x = x + lineX
                        lineX += scaleX
                    }
                    lastGlyph -= count
                }
            } else {
                lineX = 0f
            }

            newTextHeight += textLineHeight
            // The line's width is its total advance; the widest line becomes the field width.
            val lineWidth = abs(lineX)
            lineWidths.add(lineWidth)
            textWidth = MathUtils.max(lineWidth, textWidth)
            // skip the break character
            start = lineRange.end + 1
        }
        // Height is one font height per line; for example, 3 lines of height 20 give 60.
        textField.setWidth(textWidth)
        textField.setHeight(newTextHeight)
        textField.visualsDirty = true
        lineStarts.add(glyphIndex)
    }
}
