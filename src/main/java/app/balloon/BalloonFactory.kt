/*
 * Randomly decorates a balloon's display tree: it shows or hides the sign and then recolors the
 * pixel clips in body_mc. decorate first gives the sign a 20% chance. It then picks striped
 * painting 20% of the time, split evenly between fixed and random stripes; otherwise it picks
 * palette colors or a single color. All painting goes through one shared PaintStyles instance held
 * in the companion, with the color tables stored alongside it.
 */
package app.balloon

import app.random.RandomUtils
import color.ColorUtil
import kotlin.math.floor
import landscape.LandscapeContext
import random.RandomSource
import rs.lib.mp.pixi.DisplayObjectContainer

class BalloonFactory(
    private val landscapeContext: LandscapeContext
) {

    fun decorate(container: DisplayObjectContainer) {
        val withSign = RandomSource.nextFloat() < 0.2
        container.getChildByName("sign_mc").isVisible = withSign
        // Stripe scenarios do not depend on whether the sign is shown.
        val scenario = RandomSource.nextFloat().toDouble();
        if (scenario < 0.2) {
            if (RandomSource.nextFloat() < 0.5) {
                PaintStyles.applyFixedStripes(companion, container)
            } else {
                PaintStyles.applyRandomStripes(companion, container)
            }
        } else {
            val v = if (withSign) 2 else 1;
            // With nextFloat below 1, v = 1 always yields 0, so a balloon without a sign always
            // gets palette colors; with a sign, palette and single color are equally likely.
            val paintStyle = floor(RandomSource.nextFloat() * v).toInt()
            when (paintStyle) {
                0 -> {PaintStyles.applyPaletteColor(companion, container)}
                1 -> {PaintStyles.applySingleColor(companion, container)}
            }
        }
    }

    private class PaintStyles() {
        // body_mc holds a 5 x 9 grid of pixel clips named p<row>_<column>, both counted from 1
        private fun colorPixels(container: DisplayObjectContainer, colors: IntArray) {
            val cb = container.getChildByNameOrNull("body_mc") as DisplayObjectContainer
            for (x in 0 until 5) {
                for (y in 0 until 9) {
                    val pixel = cb.getChildByNameOrNull("p${x+1}_${y+1}") ?: continue
                    pixel.color = colors[floor(RandomSource.nextFloat() * colors.size).toInt()]
                }
            }
        }

        /**
         * The stripe color comes from the column x (0..4) when vertical, or from y (0..8)
         * otherwise, plus an offset, wrapped by the color count. With 6 colors, vertical and
         * offset 2, column 4 gets color 0.
         */
        private fun colorPixelsStriped(
            container: DisplayObjectContainer, colors: IntArray, vertical: Boolean, random: Boolean
        ) {
            val offset = if (random) floor(RandomSource.nextFloat() * colors.size).toInt() else 0
            // The cast throws if body_mc is missing or is not a container; individual missing
            // pixels are skipped below.
            val cb = container.getChildByNameOrNull("body_mc") as DisplayObjectContainer
            for (x in 0 until 5) {
                for (y in 0 until 9) {
                    val pixel = cb.getChildByNameOrNull("p${x+1}_${y+1}") ?: continue
                    val i = if (vertical) x else y
                    pixel.color = colors[(i+offset) % colors.size]
                }
            }
        }

        fun paintFixedStripes(container: DisplayObjectContainer) {
            // Always the same six colors in vertical stripes with no offset, so every balloon
            // painted this way looks identical.
            colorPixelsStriped(container, intArrayOf(0xDC6569, 0xFEAA42, 0xF6EA38, 0x69B24C, 0x1D89D5, 0x8B75A5), true, false)
        }

        /**
         * Same six colors, but with a random direction and a random starting color.
         */
        fun paintRandomStripes(container: DisplayObjectContainer) {
            val vertical = RandomSource.nextFloat() < 0.5
            colorPixelsStriped(container, intArrayOf(0xDC6569, 0xFEAA42, 0xF6EA38, 0x69B24C, 0x1D89D5, 0x8B75A5), vertical, true)
        }

        fun paintSingleColor(container: DisplayObjectContainer) {
            // A one-element array makes every pixel the same color, chosen from palette.
            colorPixelsStriped(container, intArrayOf(RandomUtils.randomElementOf(palette)), false, false)
        }

        fun paintPaletteColor(container: DisplayObjectContainer) {
            val vertical = RandomSource.nextFloat() < 0.5
            // styles is typed Array<Any>, so the pair is cast back to IntArray; a two-color array
            // makes the stripes alternate.
            val colors = RandomUtils.randomElement(styles) as IntArray
            colorPixelsStriped(container, colors, vertical, true)
        }

        companion object {
            fun applyFixedStripes(paintStyles: PaintStyles, container: DisplayObjectContainer) {
                paintStyles.paintFixedStripes(container)
            }

            fun applyRandomStripes(paintStyles: PaintStyles, container: DisplayObjectContainer) {
                paintStyles.paintRandomStripes(container)
            }

            fun applySingleColor(paintStyles: PaintStyles, container: DisplayObjectContainer) {
                paintStyles.paintSingleColor(container)
            }

            fun applyPaletteColor(paintStyles: PaintStyles, container: DisplayObjectContainer) {
                paintStyles.paintPaletteColor(container)
            }
        }
    }

    companion object {
        private val palette = intArrayOf(
            0x1D89D5,
            0xDC6569,
            0x69B24C,
            0xFFFFFF,
            0x8B75A5,
            0xFEAA42
        )

        private val styles = arrayOf<Any>(
            intArrayOf(0xFEAA42, 0xFFFFFF),
            intArrayOf(0x69B24C, ColorUtil.applyBrightness2(0x69B24C, 0.2f)),
            intArrayOf(0x1D89D5, ColorUtil.applyBrightness2(0x1D89D5, 0.2f)),
            intArrayOf(0xDC6569, ColorUtil.applyBrightness2(0xDC6569, 0.2f)),
            intArrayOf(0x1D89D5, 0xDC6569),
            intArrayOf(0xDC6569, 0xFFFFFF)
        )

        private val pixelMask = arrayOf(
            intArrayOf(0, 0, 0, 1, 1, 0, 0, 0, 0),
            intArrayOf(0, 0, 0, 1, 1, 0, 0, 0, 0),
            intArrayOf(1, 1, 1, 1, 1, 1, 1, 1, 1),
            intArrayOf(0, 0, 0, 1, 1, 0, 0, 0, 0),
            intArrayOf(0, 0, 0, 1, 1, 0, 0, 0, 0),
        )
        /**
         * A single stateless PaintStyles instance shared by every factory and every decorate call.
         */
        private val companion = PaintStyles()
    }
}
