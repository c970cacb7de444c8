/*
 * Holds the state shared by the landscape sound controllers. update() copies a snapshot of the
 * landscape moment into public fields: sun altitude and direction, season, temperature, wind and
 * precipitation. Controllers read these fields afterwards. Controllers also register their loops,
 * players and pools here, so that setPlaying and release act on all of them at once. The event
 * queue is assigned from outside, and requireSoundQueue throws while it is unset.
 */
package yo.lib.mp.gl.sound

import app.sound.AbstractSound
import app.sound.LoopingSound
import app.sound.MathUtils
import app.sound.SoundManager
import app.time.SoundEventQueue
import landscape.LandscapeContext
import yo.lib.mp.model.weather.MomentWeather

public class SoundContext(public var soundManager: MathUtils, public val landscapeContext: LandscapeContext) {
    public var soundQueue: SoundEventQueue? = null
    public var weather: MomentWeather? = null

    public var sunAltitude: Double = 0.0
    public var season: String? = null
    public var temperature: Float = 0f
    public var windSpeed: Float = 0f
    /**
     * This is null unless the sky has rain or hail. In that case it holds the precipitation's
     * intensity string, which TweetSoundController compares with "light".
     */
    public var precipitationIntensity: String? = null
    public var sunRising: Boolean = false
    /** The sun neither rises nor sets today and stands above the horizon. */
    public var isPolarDay: Boolean = false
    /** True while the landscape does not play; set by [setPlaying]. */
    public var isMuted: Boolean = true
        private set
    private var gmtOffset: Float = 0f

    private val loops = ArrayList<LoopingSound>()
    private val players = ArrayList<AbstractSound>()
    private val pools = ArrayList<SoundManager>()

    public fun addPlayer(player: AbstractSound) {
        players.add(player)
    }

    public fun addLoop(loop: LoopingSound) {
        loops.add(loop)
    }

    public fun addPool(pool: SoundManager) {
        pools.add(pool)
    }

    /**
     * Stops and drops the queue, then disposes or releases every registered item and empties the
     * lists, so a second call finds nothing left to free.
     */
    public fun release() {
        soundQueue?.stop()
        soundQueue = null
        for (loop in loops) {
            loop.dispose()
        }
        loops.clear()
        for (player in players) {
            player.release()
        }
        players.clear()
        for (pool in pools) {
            pool.dispose()
        }
        pools.clear()
    }

    public fun requireSoundQueue(): SoundEventQueue {
        return soundQueue ?: throw IllegalStateException("Required value was null.")
    }

    public fun isWinter(): Boolean {
        // The season id "naked" counts as winter too.
        return "winter" == season || "naked" == season
    }

    public fun update() {
        val context = landscapeContext
        val momentModel = context.momentModel
        sunAltitude = momentModel.astro.sunMoonState.sun.altitude
        season = momentModel.day.seasonId
        sunRising = momentModel.astro.isSunRising()
        val riseSet = momentModel.day.sunRiseSetTime
        // Polar day needs both rise and set times at 0 and the sun above the horizon. Zero times
        // with the sun below the horizon leave it false.
        isPolarDay = riseSet.riseMillis == 0L && riseSet.setMillis == 0L && sunAltitude > 0.0
        gmtOffset = context.moment.timeZone
        val w = momentModel.weather
        weather = w
        temperature = w.temperature.value
        windSpeed = w.wind.speed.value
        // The value is reset on each update, so it returns to null once rain or hail ends.
        precipitationIntensity = null
        val precipitation = w.sky.precipitation
        if (precipitation.isRain() || precipitation.isHail()) {
            precipitationIntensity = precipitation.intensity
        }
    }

    /**
     * Passing true clears isMuted, sets the queue running, and unmutes or unpauses every
     * registered loop, player and pool. Passing false does the reverse.
     */
    public fun setPlaying(muted: Boolean) {
        isMuted = !muted
        soundQueue?.setRunning(muted)
        for (loop in loops) {
            loop.setMuted(!muted)
        }
        for (player in players) {
            player.setPaused(!muted)
        }
        for (pool in pools) {
            pool.setPaused(!muted)
        }
    }
}
