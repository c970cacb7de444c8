package yo.location.ui.mp.search

/**
 * The search controller's handler, made once per controller; it keeps the controller it serves.
 * No caller reads a member of it yet.
 */
class LocationSearchHandler(val controller: LocationSearchController)
