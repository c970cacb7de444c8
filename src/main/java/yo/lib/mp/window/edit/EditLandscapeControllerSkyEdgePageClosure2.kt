/*
 * A factory that creates a new SkyEdgePage each time it is invoked.
 */
package yo.lib.mp.window.edit

internal object EditLandscapeControllerSkyEdgePageClosure2 : () -> SkyEdgePage {
    override fun invoke(): SkyEdgePage {
        return SkyEdgePage()
    }
}
