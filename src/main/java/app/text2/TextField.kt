/*
 * Renders a string as one TextureBitmap per glyph, wrapping it into lines and caching the layout
 * until an input changes. Setters for text, style, letter spacing, maxLines and maxWidth only set
 * layoutDirty. layoutText then runs from doFrameUpdate or from getWidth/getHeight. It calls
 * findLineBreak once per line and positions pooled glyph bitmaps in glyphContainer. Each layout
 * sets visualsDirty, after which updateShadowGlyphs copies the visible glyphs into a second pool
 * placed behind them, and while on stage a font texture reload marks the layout dirty again.
 */
package app.text2

import app.telemetry.CrashReporting
import app.ui3.TextShadow
import text.CharClass
import util.isNaNOrEqual
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sized
import rs.lib.mp.pixi.TextureBitmap
import kotlin.math.max

abstract class TextField(val fontManager: FontManager, text: String, style: FontStyle) : DisplayObjectContainer(), Sized {
    /**
     * Half-open span of text indices: start is included, end is not.
     */
    class CharRange() {
        @JvmField
        var start: Int = 0
        @JvmField
        var end: Int = 0
    }

    /**
     * Created on first need for a shadow bitmap and holds all shadow bitmaps; stays null until a
     * shadow has been drawn.
     */
    private var lineContainer: DisplayObjectContainer? = null
    /**
     * Set by every layout-affecting setter and cleared only after layoutText has run.
     */
    private var layoutDirty: kotlin.Boolean = false
    @JvmField
    var visualsDirty: kotlin.Boolean = false
    private var shadow: TextShadow? = null
    private var textWidth: Float = 0f
    private var textHeight: Float = 0f
    private var letterSpacing: Float = 0f
    var style: FontStyle = style
        set(value) {
            if (field == value) {
                return
            }
            field = value
            invalidateLayout()
        }

    var text: String = text
        set(value) {
            if (field == value) {
                return
            }
            field = value
            invalidateLayout()
        }

    @JvmField
    var alignment: Int = -1
    val glyphContainer: DisplayObjectContainer = DisplayObjectContainer()
    val glyphs: ArrayList<TextureBitmap> = ArrayList()
    /**
     * Glyph index at which each line begins; when alignment is not left it also gets one trailing
     * entry equal to the glyph count.
     */
    val lineStarts: ArrayList<Int> = ArrayList()
    val lineWidths: ArrayList<Float> = ArrayList()
    /**
     * Pool of shadow bitmaps matched by index to glyphs; entries past the current glyph count are
     * hidden, not removed.
     */
    private val hiddenGlyphs: ArrayList<TextureBitmap> = ArrayList()
    val lineRange: CharRange = CharRange()

    /**
     * -1 means no line limit.
     */
    private var maxLines: Int = -1
    @JvmField
    var renderMode: Int = 1
    @JvmField
    var colorTransform: FloatArray = floatArrayOf(1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f)
    /**
     * NaN disables width-based wrapping, leaving only newlines to break lines.
     */
    private var maxWidth: Float = Float.NaN


    /**
     * Kept in a field so doStageRemoved removes the same function instance that doStageAdded
     * registered.
     */
    private val frameCallback: () -> kotlin.Unit = {
        invalidateLayout()
    }

    /**
     * Frame updates drive the deferred layout and shadow work in doFrameUpdate.
     */
    init {
        isFrameUpdateEnabled = true
        addChild(glyphContainer)
    }

    val fontMetrics: FontMetrics
        get() = fontManager.getFontCache(style)

    /**
     * Mirrors the glyph pool into hiddenGlyphs at the shadow offset, color and alpha, reusing
     * bitmaps and creating new ones only past the pool's size.
     */
    private fun updateShadowGlyphs() {
        val shadow = shadow
        if (shadow == null) {
            for (hiddenGlyph in hiddenGlyphs) {
                hiddenGlyph.isVisible = false
            }
            return
        }
        var totalUsedGlyphs = 0

        // layoutText shows glyphs 0 until its glyph count and hides the rest, so counting up to
        // the first hidden glyph gives the number in use.
        val l = glyphs.size
        for (i in 0 until l) {
            val glyph = glyphs[i]
            if (glyph.isVisible) {
                totalUsedGlyphs++
            } else {
                break
            }
        }
        val m = hiddenGlyphs.size
        for (i in 0 until totalUsedGlyphs) {
            val glyph = glyphs[i]
            val glyphTexture = glyph.textureRef
            // New bitmaps get the texture in their constructor; reused ones need setTexture.
            val createMore = i >= m
            if (createMore) {
                val bitmap = TextureBitmap(glyphTexture)
                hiddenGlyphs.add(bitmap)
                var lc = lineContainer
                if (lc == null) {
                    lc = DisplayObjectContainer()
                    // Index 0 puts the shadow container ahead of glyphContainer among the
                    // children, so it renders beneath the glyphs.
                    addChildAt(lc, 0)
                    lineContainer = lc
                }
                lc.addChild(bitmap)
            }
            val shadowGlyph = hiddenGlyphs[i]
            if (!createMore) {
                shadowGlyph.setTexture(checkNotNull(glyphTexture))
            }
            shadowGlyph.x = glyph.x + shadow.offsetX
            shadowGlyph.y = glyph.y + shadow.offsetY
            shadowGlyph.scaleX = glyph.scaleX
            shadowGlyph.scaleY = glyph.scaleY
            shadowGlyph.color = shadow.color
            shadowGlyph.alpha = shadow.alpha
            shadowGlyph.isVisible = true
        }


        // Shadows left over from a longer earlier text are hidden but kept for reuse.
        if (m > totalUsedGlyphs) {
            for (i in totalUsedGlyphs until m) {
                hiddenGlyphs[i].isVisible = false
            }
        }
    }

    // Stores the bounds of the next line, broken at a newline or where maxWidth is exceeded, in range
    private fun findLineBreak(lStart: Int, lEnd: Int, metrics: FontMetrics, range: CharRange): Boolean {
        // start defaults to lEnd so that text with only spaces and newlines left returns false,
        // which ends layoutText's loop.
        var start: Int = lEnd
        var end: Int = 0
        for (i in lStart until lEnd) {
            val c = text[i]
            if (c != ' ' && c != '\n') {
                start = i
                break
            }
        }
        if (start >= lEnd) {
            return false
        }
        val mw = maxWidth
        var w: Float = 0f;
        (start until lEnd).forEach { i ->
            val c = text[i]
            // A newline ends the line; walking back skips trailing carriage returns, spaces and
            // newlines so range.end lands just past the last visible character.
            if (c == '\n' && start <= i) {
                var end = i
                while (true) {
                    val char = text[end]
                    if (char != '\r' && char != ' ' && char != '\n') {
                        range.start = start
                        range.end = end + 1
                        return true
                    }
                    if (end == start) {
                        break
                    }
                    end--
                }
            }

            val m = metrics.getGlyph(c)
            w += m.advance
            // The overflow test uses the running sum of advances from start through c.
            if (!mw.isNaN() && w > mw) {
                // For characters CharClass.isKR accepts, the line breaks right before c; if c is
                // the line's first character it is kept, so the line is never empty.
                if (CharClass.isKR(c)) {
                    range.start = start
                    range.end = i
                    if (start == i) {
                        range.end = i + 1
                    }
                    return true
                } else {
                    // Other characters search back from the one before c for a space, hyphen,
                    // slash or period and break before it. Example: advances of 10, maxWidth 50,
                    // text "ab cd efgh": w reaches 60 at index 5, the search stops at the space at
                    // 2, giving range 0..2 ("ab"). If nothing is found, scanning goes on, so an
                    // unbroken word runs until the next newline or the end of text.
                    end = i - 1
                    if (start + 1 <= end) {
                        while (end != start) {
                            val charAt = text[end]
                            if (' ' == charAt || '-' == charAt || '/' == charAt || '.' == charAt) {
                                range.start = start
                                range.end = end
                                return true
                            }
                            end--
                        }
                    }

                }
            }
        }

        // No break was needed, so the line takes the rest of the text.
        range.start = start
        range.end = lEnd
        return true
    }

    private fun invalidateLayout() {
        layoutDirty = true
    }

    /**
     * Rebuilds lineStarts, lineWidths, glyph positions and the text size from scratch; each line
     * advances posY by the font height, so textHeight equals line count times that height.
     */
    open fun layoutText() {
        val l = text.length

        val lineWidths = lineWidths
        val localLineStarts = lineStarts
        lineStarts.clear()
        lineWidths.clear()

        val glyphDisplayObjects = glyphs;
        var glyphCounter = 0
        // Pool size before this pass; bitmaps appended below sit past it, so only older pooled
        // ones can need hiding afterwards.
        var totalGlyphs = glyphDisplayObjects.size

        var posY = 0f

        var lineStart = 0
        var widest = 0f
        val paddingY = fontMetrics.height
        // The loop stops when findLineBreak finds no more visible text, at maxLines, or at the
        // 1000-line cap.
        while (findLineBreak(lineStart, l, fontMetrics, lineRange)) {
            localLineStarts.add(glyphCounter)
            val rlineStart = lineRange.start
            val end = lineRange.end

            var lineWidth = 0f
            var penX = 0f
            (rlineStart until end).forEach { i ->
                val c = text[i]
                val m = fontMetrics.getGlyph(c)

                // A bitmap is created only when the pool has none at this index.
                var createMore = glyphCounter >= totalGlyphs;
                if (createMore) {
                    val b = TextureBitmap(m.region, true)
                    b.setFrameMode(renderMode)
                    glyphDisplayObjects.add(b)
                    glyphContainer.addChild(b)
                }

                val glyph = glyphDisplayObjects[glyphCounter]
                if (!createMore) {
                    glyph.setTexture(checkNotNull(m.region))
                }
                glyph.x = penX + m.offsetX
                glyph.y = posY - fontMetrics.ascent.toFloat() + m.offsetY
                glyph.isVisible = true
                penX = penX + m.advance + letterSpacing
                // Line width is the right edge of the last glyph placed, so trailing letterSpacing
                // is not counted.
                lineWidth = glyph.x + glyph.width
                ++glyphCounter
            }
            posY += paddingY

            // A failed add is reported to CrashReporting with the text and posY, and layout
            // carries on.
            try {
                lineWidths.add(lineWidth)
            } catch (t: Exception) {
                val cr = CrashReporting
                cr.setFloatKey("posY", posY)
                cr.setStringKey("textToMeasure", text)
                cr.recordException(IllegalStateException("TextField.OutOfMemoryError"))
            }

            // Caps layouts at 1000 lines: reports the text and stops.
            if (lineWidths.size > 1000) {
                val cr = CrashReporting
                cr.setFloatKey("posY", posY)
                cr.setStringKey("textToMeasure", text)
                cr.recordException(IllegalStateException("LineWidths.size() is too long"))
                break
            }

            widest = max(lineWidth, widest)
            lineStart = lineRange.end
            // One space after a wrapped line is skipped so the next line does not start with it.
            if (lineStart < text.length) {
                if (text[lineStart] == ' ') {
                    lineStart++
                }
            }

            if (maxLines != -1 && localLineStarts.size >= maxLines) {
                break
            }
        }

        // hide any unused glyphs
        if (totalGlyphs > glyphCounter) {
            for (i in glyphCounter until totalGlyphs) {
                glyphDisplayObjects[i].isVisible = false
            }
        }

        // Makes the next doFrameUpdate rebuild shadow glyphs to match the new positions.
        visualsDirty = true

        // set alignment: -1 and 0 keep lines at the left, 2 aligns them right, any other value centers them
        val align = if (alignment == -1) 0 else alignment
        if (align != 0) {
            // Sentinel so that line j's glyphs run from lineStarts[j] until lineStarts[j+1], the
            // last line included.
            localLineStarts.add(glyphCounter)
            val lineCount = localLineStarts.size - 1
            var j = 0
            while (j < lineCount) {
                val firstGlyph = localLineStarts[j]
                val endGlyph = localLineStarts[j + 1]
                val endX = lineWidths[j]
                val alignOffset = when (align) {
                    2 -> -endX
                    else -> widest / 2 - endX / 2
                }
                var k = firstGlyph
                while (k < endGlyph) {
                    val glyph = glyphDisplayObjects[k]
                    glyph.x = glyph.x + alignOffset
                    ++k
                }
                j++
            }
        }

        if (textWidth != widest || textHeight != posY) {
            textWidth = widest
            textHeight = posY
        }
    }

    /**
     * Layout runs before shadows because layoutText sets visualsDirty, so both happen in the same
     * frame.
     */
    override fun doFrameUpdate() {

        if (layoutDirty) {
            layoutText()
            layoutDirty = false
        }

        if (visualsDirty) {
            updateShadowGlyphs()
            visualsDirty = false
        }
    }

    /**
     * The listener is held only while on stage; a texture reload re-runs layout so glyphs pick up
     * the new regions.
     */
    override fun doStageAdded() {
        fontManager.textureReloadEvent.listen(frameCallback)
    }

    override fun doStageRemoved() {
        fontManager.textureReloadEvent.remove(frameCallback)
    }

    /**
     * Both size getters run any pending layout first, so they are current even before the next
     * frame.
     */
    override fun getHeight(): Float {
        if (layoutDirty) {
            layoutText()
            layoutDirty = false
        }
        return textHeight
    }

    override fun getWidth(): Float {
        if (layoutDirty) {
            layoutText()
            layoutDirty = false
        }
        return textWidth
    }


    fun getMaxWidth(): kotlin.Float {
        return maxWidth
    }

    /**
     * Overrides the measured size only until the next layout recomputes it.
     */
    override fun setHeight(value: Float) {
        if (textHeight == value) {
            return
        }
        textHeight = value
    }

    override fun setWidth(value: Float) {
        if (textWidth == value) {
            return
        }
        textWidth = value
    }

    override fun setSize(width: Float, height: Float) {
        Sized.SizeHelper.setSize(this, width, height)
    }


    /**
     * Affects only glyph bitmaps created afterwards, since setFrameMode is called only at creation
     * and this setter does not invalidate the layout.
     */
    fun setRenderMode(value: Int) {
        renderMode = value
    }

    fun setLetterSpacing(value: Float) {
        if (letterSpacing == value) {
            return
        }
        letterSpacing = value
        invalidateLayout()
    }

    fun setMaxLines(value: kotlin.Int) {
        if (maxLines == value) {
            return
        }
        maxLines = value
        invalidateLayout()
    }

    fun setMaxWidth(value: kotlin.Float) {
        if (maxWidth.isNaNOrEqual(value)) {
            return
        }
        maxWidth = value
        invalidateLayout()
    }

    /**
     * A new shadow needs no relayout, only a shadow rebuild on the next frame.
     */
    fun setShadow(value: TextShadow?) {
        if (shadow == value) {
            return
        }
        shadow = value
        visualsDirty = true
    }

    companion object
}
