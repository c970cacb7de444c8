package app.seaside

import gl.particles.Projection2
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * The sea of a seaside landscape. It holds the boat channels, one display container for each
 * depth band from near to far, the projection that places boats in depth, and the parts that live
 * on the water: the cutters, the motor vessels, the masts in the harbour and the beacon.
 */
class Sea : LandscapePart("sea_mc") {

    /** Depth band of one channel and the x range its boats sail across, in view units. */
    class ChannelSpec(
        @JvmField val minZ: Float,
        @JvmField val maxZ: Float,
        @JvmField val minX: Float,
        @JvmField val maxX: Float
    )

    companion object {
        /**
         * Distances of the sea's three bands, near to far, as the landscape's fog and light read
         * them: the harbour (masts, the beacon's light), the open water, the beacon's rock.
         */
        @JvmField
        val steepHeights = floatArrayOf(400f, 900f, 1500f)

        /** Water line, in view units, on which the boats of every channel float. */
        @JvmField
        val horizonY = 640f

        /** The horizon the water recedes to, in view units. */
        private const val horizonLine = 520f

        /** The channels from near to far; a boat's variant is its channel index. */
        @JvmField
        val channelSpecs = arrayOf(
            ChannelSpec(400f, 600f, -50f, 1150f),
            ChannelSpec(700f, 1000f, 0f, 1100f),
            ChannelSpec(1100f, 1500f, 50f, 1050f)
        )
    }

    /** One container for each channel, in the order of [channelSpecs]. */
    val channels = ArrayList<DisplayObjectContainer>()

    /** Projects a boat's world position at its depth: nearer boats stand lower and larger. */
    val transform = Projection2()

    init {
        addChild(CuttersPart())
        addChild(MotorVesselsPart())
        addChild(Masts())
        addChild(Beacon())
    }

    override fun createDob() {
        super.createDob()
        val container = this.container
        val scale = scaleFactor
        transform.scaleFactor = channelSpecs[0].minZ
        transform.horizon = horizonLine * scale
        transform.originX = 0f
        transform.originY = 0f
        // Far channels go in first, so nearer boats are drawn over them.
        channels.clear()
        for (i in channelSpecs.indices) {
            channels.add(DisplayObjectContainer())
        }
        for (i in channelSpecs.indices.reversed()) {
            val channel = channels[i]
            channel.name = "channel$i"
            container.addChild(channel)
        }
    }

    override fun onDetach() {
        for (channel in channels) {
            channel.parent?.removeChild(channel)
        }
        channels.clear()
    }
}
