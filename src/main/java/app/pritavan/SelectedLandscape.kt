package app.pritavan

/**
 * The landscape that the organizer shows as selected; null while none is.
 */
class SelectedLandscape {
    var landscapeId: String? = null
}
