package viewmodel

/** A screen opened over the window (isOpen) or closed again, so the host can pause and resume. */
class WindowTransitionState(val isOpen: Boolean)
