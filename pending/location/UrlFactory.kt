package location

import nightview.NightviewLandscape

/**
 * Builds a landscape from a URL; registered as the context's light source.
 */
internal object UrlFactory : (String) -> NightviewLandscape {

    override fun invoke(url: String): NightviewLandscape {
        return NightviewLandscape(url)
    }
}
