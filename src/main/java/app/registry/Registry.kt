package app.registry

/**
 * Names of the street cars' engine sounds ("car-01" to "car-05"), which a car picks from when it
 * has no sound of its own.
 */
class Registry {
    companion object {
        private const val PREFIX = "car-"

        const val COUNT = 5

        /** The name of sound [index], counted from 1. */
        @JvmStatic
        fun getSymbolName(index: Int): String = PREFIX + (if (index < 10) "0$index" else index.toString())

        @JvmStatic
        fun getSymbolNames(): Array<String> = Array(COUNT) { getSymbolName(it + 1) }

        @JvmStatic
        fun defaultSymbolNames(): Array<String> = getSymbolNames()
    }
}
