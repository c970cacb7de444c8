package location

import app.landscape.nightview.PhotoLandscape

/**
 * Builds a landscape from a URL; registered as the context's photo landscape factory.
 */
internal object UrlFactory : (String) -> PhotoLandscape {

    override fun invoke(url: String): PhotoLandscape {
        return PhotoLandscape(url)
    }
}
