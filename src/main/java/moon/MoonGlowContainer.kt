/*
 * Landscape part that creates one GlowView on attach, adds it to its container and disposes it on
 * detach.
 */
package moon

import landscape2.LandscapePart

class MoonGlowContainer: LandscapePart() {
    private lateinit var box: GlowView

    override fun onAttachSetup() {
        GlowView(requiredContext).also {
            container.addChild(it)
            box = it
        }
    }

    override fun onDetach() {
        box.dispose()
    }
}
