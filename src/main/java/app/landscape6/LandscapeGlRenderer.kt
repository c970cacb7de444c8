/*
 * Hosts a GL surface on the app's context; surface creation adds no setup.
 */
package app.landscape6

import app.quasarel.QuasaRelBase
import yo.lib.gl.AppGlSurface

class LandscapeGlRenderer(app: QuasaRelBase) : AppGlSurface(app.context) {
    override fun doGlSurfaceCreated() {
    }
}
