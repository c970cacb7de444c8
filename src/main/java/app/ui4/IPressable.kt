package app.ui4

/** A skin or part that shows a pressed state. */
interface IPressable {
    var isPressed: Boolean
}
