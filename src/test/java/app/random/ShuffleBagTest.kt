package app.random

import org.junit.Assert.assertEquals
import org.junit.Test

class ShuffleBagTest {

    @Test
    fun aBagWithoutARepeatLimitHoldsBackEachValueUntilAllWereDrawn() {
        // As the cloud layout draws its sprites: capacity, limit and repeat limit all equal.
        val bag = ShuffleBag(8, 8, 8, 0.25f)
        assertEquals((0..7).toSet(), List(8) { bag.next() }.toSet())
    }
}
