package app.search

/**
 * Weather station search. The host may hold a controller for it; this build sets none up.
 */
class StationSearch {
    /** Runs a station search for the screen that asked for it. */
    interface Controller
}
