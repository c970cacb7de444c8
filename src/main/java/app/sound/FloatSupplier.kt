package app.sound

/** Supplies a float on demand, such as a sound's current volume or pan. */
fun interface FloatSupplier {
    fun run(): Float
}
