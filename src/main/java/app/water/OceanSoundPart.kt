/*
 * Plays three looping ocean sounds whose volumes follow the current wind speed. The companion's
 * create builds the pack from ocean1..3.ogg in a directory and marks the pack used each time it
 * starts; createPackDescriptor describes where the pack is fetched and stored. An instance treats
 * loops 0, 1 and 2 as wind, surf and swell, starts them silent and paused to match the play state,
 * and listens for landscape changes only while both enabled and playing. Each change recomputes
 * the three volumes.
 */
package app.water

import app.core.Clock
import landscape.LandscapeContext
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.file.FsFile
import rs.lib.mp.file.PackDescriptor
import app.sound.LoopingSound
import app.sound.SoundManager
import sound.SoundPack
import sound.SoundPart
import app.sound.SoundPoolFactory
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataServer
import kotlin.math.pow

class OceanSoundPart(
    private val landscapeContext: LandscapeContext,
    private val loadTask: OceanLoopSound) : SoundPart(landscapeContext.soundManager) {

    companion object {
        private fun markPackUsed() {
            Clock.get().check()
            // Keeps the pack file marked as in use for one week, 604,800,000 ms.
            YoModel.appdataRepo.markFileUsage("water/ocean_sound_pack_0", 1000L * 3600 * 24 * 7)
        }

        fun create(landscapeContext: LandscapeContext, dir: FsFile): OceanLoopSound {

            val factory = SoundPoolFactory
            val pool = factory.createPool(checkNotNull(landscapeContext.soundManager))
            val loops = arrayOf(
                pool.createSoundForPlay("${dir.getPath()}/ocean1.ogg"),
                pool.createSoundForPlay("${dir.getPath()}/ocean2.ogg"),
                pool.createSoundForPlay("${dir.getPath()}/ocean3.ogg")
            )

            val pack = OceanLoopSound(pool, dir, loops)
            pack.onStartSignal.add<Any?> { markPackUsed() }
            return pack
        }

        fun createPackDescriptor(): PackDescriptor {
            val url = AppdataServer.SERVER_URL + "/water"
            val packDir = "appdata/water"
            return PackDescriptor("ocean_sound_pack", 0, url, packDir)
        }
    }

    class OceanLoopSound(pool: SoundManager, dir: FsFile, val loops: Array<LoopingSound>): SoundPack(pool, dir, loops)


    private val windGain = loadTask.loops[0]
    private val surfGain = loadTask.loops[1]
    private val swellGain = loadTask.loops[2]

    init {
        windGain.volume = (0f)
        surfGain.volume = (0f)
        swellGain.volume = (0f)

        windGain.setPaused(!isPlay())
        surfGain.setPaused(!isPlay())
        swellGain.setPaused(!isPlay())
    }

    /**
     * Adds or removes the handler only when the wanted state differs from the current one, so it
     * is never added twice; bound references to the same receiver and function compare equal,
     * which makes has and remove match.
     */
    private fun updateListener() {

        val isListening = isEnabled() && isPlay()
        if (isListening != landscapeContext.changeEvent.has(this::onLandscapeContextChange)) {
            if (isListening) {
                landscapeContext.changeEvent.add(this::onLandscapeContextChange)
            }
            else {
                landscapeContext.changeEvent.remove(this::onLandscapeContextChange)
            }
        }
    }

    /**
     * With no wind value w is 0. At w 0: wind 0.05, surf 0, swell 0. At wind 0.5: windCorr 1,
     * windCorr2 0.1, giving wind 0.01, surf 0.12, swell 0.05. At w 1: wind 0, surf 0, swell 0.5.
     */
    private fun updateVolumes() {
        val windSpeed = landscapeContext.weatherModel.wind.speed
        val w = if (windSpeed.isProvided()) WaterLayer.ratio(windSpeed.value) else 0f

        val wind = w.pow(1.5f)
        // Peaks at 1 when wind is 0.5 and falls to 0 at 0 and 1.
        val windCorr = 1f - Math.abs(wind - 0.5f) * 2f
        val windCorr2 = (1f - windCorr * 0.8f) * 0.5f

        windGain.volume = (
            (1f - wind) * windCorr2 * 0.2f * Math.max(
                Math.min(Math.max(10f * wind, 0f), 1f),
                0.5f
            )
        )
        surfGain.volume = (windCorr * 0.5f * 0.8f * 0.3f)
        swellGain.volume = (windCorr2 * wind * 1f)
    }

    override fun doDispose() {
        windGain.dispose()
        surfGain.dispose()
        swellGain.dispose()
        landscapeContext.changeEvent.remove(this::onLandscapeContextChange)
    }

    override fun doPlayChange(v: Boolean) {

        windGain.setPaused(!v)
        surfGain.setPaused(!v)
        swellGain.setPaused(!v)
        updateListener()
        // Volumes are only recomputed while enabled; otherwise the loops keep their last values.
        if (v && isEnabled()) {
            updateVolumes()
        }
    }

    override fun doEnabledChange(v: Boolean) {
        if (v && isPlay()) {
            updateVolumes()
        }
        windGain.update()
        surfGain.update()
        swellGain.update()

        windGain.setPaused(!isPlay())
        surfGain.setPaused(!isPlay())
        swellGain.setPaused(!isPlay())

        updateListener()
    }

    fun onLandscapeContextChange(e: DeltaEvent) {
        updateVolumes()
    }
}
