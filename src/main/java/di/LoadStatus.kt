package di

/**
 * State of a load shown to the user: nothing yet, in progress, done, or failed. The ordinal is
 * used as a view type, and fromInt maps it back.
 */
enum class LoadStatus {
    DEFAULT,
    PROGRESS,
    SUCCESS,
    ERROR;

    /** Named shortcuts for the states a load goes through. */
    object States {
        fun loading(): LoadStatus = PROGRESS

        fun loaded(): LoadStatus = SUCCESS
    }

    companion object {
        @JvmField
        val states = States

        @JvmStatic
        fun fromInt(value: Int): LoadStatus = entries[value]
    }
}
