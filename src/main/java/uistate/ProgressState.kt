package uistate

/**
 * Whether a progress view is shown, with its text (null for the default one) and whether the
 * user may cancel it.
 */
class ProgressState @JvmOverloads constructor(
    @JvmField val visible: Boolean,
    @JvmField val text: String? = null,
    @JvmField val cancelable: Boolean = false
) {
    companion object {
        @JvmField
        val HIDDEN = ProgressState(false)

        /** Progress finished: the view is hidden. */
        @JvmField
        val DONE = HIDDEN

        /** Busy with the default text, not cancelable. */
        @JvmField
        val BUSY = ProgressState(true)

        @JvmStatic
        fun create(visible: Boolean): ProgressState = if (visible) ProgressState(true) else HIDDEN

        @JvmStatic
        fun fromFlag(visible: Boolean): ProgressState = create(visible)
    }
}
