package ordering

/** Natural order (ascending), reversing via [reversed] gives [ReverseOrder]. */
internal object NaturalOrder : Comparator<Comparable<Any?>> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: Comparable<Any?>, b: Comparable<Any?>): Int =
        a.compareTo(b)

    /**
     * Returns the singleton, so reversing twice gives back this same object.
     */
    override fun reversed(): Comparator<Comparable<Any?>> = ReverseOrder
}
