package symbols

/**
 * Names of the pram's body variants ("carriage-01" to "carriage-04"), children of its symbol that
 * the vehicle shows one at a time.
 */
object SymbolSource {
    private const val PREFIX = "carriage-"

    const val COUNT = 4

    @JvmStatic
    fun create(): Array<String> = Array(COUNT) { PREFIX + "0" + (it + 1) }
}
