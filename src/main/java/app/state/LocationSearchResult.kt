package app.state

/** The end of a location search: the chosen location, or null when the search was left without a choice. */
class LocationSearchResult(val locationId: String?)
