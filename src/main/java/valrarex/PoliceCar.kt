/*
 * A CarActor whose policeMode flag switches its extra parts. When the car joins the stage,
 * policeMode chooses a fixed colour index over a random one and adds a BeaconLight set to the
 * scaled size. applyColorTransforms shows or hides the flasher, policeStripe and policeLogo parts
 * to match, and the logo is mirrored again whenever direction changes in policeMode. Taps in
 * policeMode set a radio or siren symbol by state instead of the base handling. setPoliceMode only
 * stores the flag, so colour and beacon follow it only if it is set before onStageAddedHook runs.
 */
package valrarex

import app.lamp.BeaconLight
import app.random.RandomUtils
import app.registry.Registry
import app.street.StreetLife
import rs.lib.mp.pixi.TextureBitmap as Sprite

class PoliceCar(streetLife: StreetLife) : CarActor(streetLife, "Fiat500Symbol") {

    private var policeMode = false

    init {
        setBaseScale(130f)
        addHeadLight(63f, -25f)
    }


    private fun updatePoliceLogo() {
        val container = container
        val policeLogo = container.getChildByName("policeLogo")
        policeLogo.isVisible = policeMode
        if (!policeMode) return
        // scaleX -1 mirrors the logo for any direction other than 2.
        policeLogo.scaleX = if (direction == 2) 1f else -1f
    }

    override fun doRemoved() {
        // The beacon is disposed only if it is not disposed yet, and the reference is then
        // cleared.
        beacon?.let {
            if(!it.isDisposed) {
                it.dispose()
                beacon = null
            }
        }
        super.doRemoved()
    }

    override var direction: Int
        get() = super.direction
        set(value) = setDirectionValue(value)

    fun setPoliceMode(value: Boolean) {
        policeMode = value
    }

    override fun onStageAddedHook() {
        if (colorIndex == -1) {
            // Only an unset colour (-1) is replaced, so a colour chosen earlier is kept when the
            // car is added again.
            colorIndex = if (policeMode) 2706050 else RandomUtils.randomElementOf(JsonErrorMapper.colors)
        }

        defaultSymbolNames = Registry.getSymbolNames()
        updatePoliceLogo()

        val st = streetLife.actorsSpriteTree
        val scale = landscapeVectorScale * 0.85f

        if (policeMode) {
            val lamp = st.getDisplayObject("BeaconLight_Lamp") as Sprite
            val ray = st.getDisplayObject("BeaconLight_Ray") as Sprite
            beacon = BeaconLight(lamp, ray)
            container.addChild(beacon!!)
            beacon!!.name = "beaconLight_mc"
            beacon!!.setRayScale(scale)
            beacon!!.setRayLength(150 * scale)
            beacon!!.speed = 20f
            beacon!!.x = -5 * scale
            beacon!!.y = -65 * scale
        }
    }

    override fun onTapped() {
        if (!policeMode) {
            super.onTapped()
            return
        }
        if (getState() == 1) {
            setSymbolNormal("police_radio-01")
        } else {
            setSymbolNormal("police_siren")
        }
    }

    override fun applyColorTransforms() {
        super.applyColorTransforms()
        val flasher = container.getChildByNameOrNull("flasher")
        if (flasher != null) {
            flasher.isVisible = policeMode
            flasher.setColorTransform(colorTransform)
        }

        val policeStripe = container.getChildByNameOrNull("policeStripe")
        if (policeStripe != null) {
            policeStripe.isVisible = policeMode
            policeStripe.setColorTransform(colorTransform)
        }


        val policeLogo = container.getChildByNameOrNull("policeLogo")
        if (policeLogo != null) {
            policeLogo.isVisible = policeMode
            policeLogo.setColorTransform(colorTransform)
        }
    }

    private fun setDirectionValue(d: Int) {
        // Equal values are ignored; the logo is redrawn only in policeMode, since updatePoliceLogo
        // otherwise just hides it.
        if (direction.toInt() == d) return
        super.direction = d
        if (policeMode) {
            updatePoliceLogo()
        }
    }
}
