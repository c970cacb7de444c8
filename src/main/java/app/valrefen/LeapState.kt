package app.valrefen

/**
 * What the sudden warming or cooling notification shows: its icons, title and text, and the local
 * time of the leap that the main screen opens at ("" opens it live).
 */
class LeapState(
    val smallIcon: Int,
    val iconResId: Int,
    val iconColor: Int,
    val title: String,
    val text: String,
    val time: String,
) {
    override fun toString(): String = "LeapState(title=$title, text=$text, time=$time)"
}
