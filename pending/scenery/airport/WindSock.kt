package scenery.airport

import color.ColorTransform
import landscape.LandscapeDelta
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.TextureAnimation
import smoke.Smoke

internal class WindSock : LandscapePart("windSock_mc") {
    private lateinit var windSock: Smoke

    private fun updateSockColors() {
        val mc = container
        val sock = mc.getChildByNameOrNull("sock_mc")
        val pole = mc.getChildByNameOrNull("pole_mc")
        // getChildByName is used here, not the OrNull form, because the pole light is used below
        // without a null check.
        val poleLight = mc.getChildByName("poleLight_mc")
        val grass = mc.getChildByNameOrNull("grass_mc")
        val light = context2.weather.isLightOn()

        poleLight.isVisible = light
        // The base transform is lit for distance 100; grass always uses this colour.
        val night = PixiStage.current().scratchVectorA
        context2.renderLayer(night, 100f)
        var sockColor = night

        if (light) {
            // This shadows the outer night: it is the tint transform set to 0xEEFFBB.
            val night = PixiStage.current().scratchVectorB
            ColorTransform.setColor(night, 0xEEFFBB)
            val cb = PixiStage.current().scratchVectorC
            context2.renderLayer(cb, 100f, "light")
            // With lights on, the sock, pole and pole light take the tint times the light layer.
            sockColor = ColorTransform.concat(night, cb)
            DisplayUtil.setColorTransform3(poleLight, sockColor)
        }
        DisplayUtil.setColorTransform3(sock, sockColor)
        DisplayUtil.setColorTransform3(pole, sockColor)
        if (grass != null) {
            DisplayUtil.setColorTransform3(grass, night)
        }
    }

    private fun applyWind() {
        val windSpeed = context2.windSpeed
        windSock.setWindSpeed(windSpeed)
        updateSockColors()
    }

    override fun onAttachSetup() {
        val scale = scaleFactor
        // Without a "Sock" object setup returns early and windSock stays unset. Later calls to
        // onUpdate, onVisibleChanged or onDetach would then throw.
        val sock = findDob("Sock") as TextureAnimation?
        if (sock == null) {
            return
        }

        val pivotX = 0 * scale
        sock.pivotX = pivotX
        sock.pivotY = 6 * scale
        sock.x = pivotX
        // The sock sits 112 dp above the container origin; at scale 2 that is -224 px.
        sock.y = -112 * scale
        val parent = container
        windSock = Smoke(parent, sock)
        windSock.setActive(isPlaying())
        applyWind()
    }

    override fun onUpdate(delta: LandscapeDelta) {
        // A weather change also recolours, so the light branch is not needed after it.
        if (delta.all || delta.weather) {
            applyWind()
            return
        }
        if (delta.light) {
            updateSockColors()
        }
    }

    override fun onVisibleChanged(value: Boolean) {
        windSock.setActive(value)
    }

    override fun onDetach() {
        windSock.dispose()
    }

    companion object {
    }
}
