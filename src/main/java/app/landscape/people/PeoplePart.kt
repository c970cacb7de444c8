/*
 * Fills a night window with passing silhouettes in a loop. A timeout waits a random delay, then a
 * profile walker (80%), a front-view figure (10%) or a cat shadow (10%) crosses the window, and
 * its finish restarts the timeout. currentTask holds whichever script is running, the timer or one
 * actor, so show, hide and activity changes touch only that one. The actors are built once on
 * first use and reused, each wired to tickListener. changeListener leads from timer to spawn and
 * tickListener from actor back to timer. A cancelled script breaks the loop.
 */
package app.landscape.people

import app.core.Size
import gl.particles.Vector2
import app.random.RandomUtils
import random.RandomSource
import app.script.MotionTween
import app.script.TimeoutScript
import text.StringUtils
import house.room.NightWindow
import house.room.NightWindowContent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import yo.lib.mp.model.location.moment.MomentDay

class PeoplePart(private val window: NightWindow) : NightWindowContent(window) {

	/**
	 * Fires when the timeout ends; a cancelled timer stops the cycle instead of spawning.
	 */
	private val changeListener = object : ObjectEventListener<Any?> {
		override fun onEvent(event: Any?) {
			val script = (event as MotionTween.FinishEvent).script
			if (script.isCancelled) return
			pickSpawner()
		}
	}

	/**
	 * Fires when any actor finishes its crossing and restarts the wait, unless the actor was
	 * cancelled.
	 */
	private val tickListener = object : ObjectEventListener<Any?> {
		override fun onEvent (event: Any?) {
			val script = (event as MotionTween.FinishEvent).script
			if (script.isCancelled) return
			startTimer()
		}
	}

	init {
		window.setContent(this)
		isEnabled = false
	}

	private var currentTask: MotionTween? = null
	private var timer: TimeoutScript? = null
	private var manActor: WalkingActor? = null
	private var womanActor: HumanReaction? = null
	private var catActor: CatAnimation? = null

	private fun playVoice (force: Boolean) {
		val task = currentTask ?: return
		val locationView = window.house.requiredContext
		val landscapeContext = locationView.context
		val soundManager = landscapeContext.getSoundHandle() ?: return
		// A sound is picked only for the front-view or cat actor with force false. The walker, the
		// timer or force true leave soundId null, so nothing plays.
		val soundId = if (!force) {
			when (task) {
				womanActor -> {
					RandomUtils.randomElement((task as HumanReaction).sounds ?: error("Required value was null."))
				}
				catActor -> RandomUtils.randomElement(CatAnimation.sounds)
				else -> null
			}
		} else {
			null
		}

		if (soundId == null) return

		// stereo balance from -1 (left edge of the landscape) to 1 (right edge)
		val x = this.localToGlobal(Vector2(0f, 0f))
		// For example, a local x of 300 in a 1200-wide view gives 300 / 1200 * 2 - 1 = -0.5.
		val balance = locationView.requireDob().globalToLocal(x).components[0] / locationView.fullWidth * 2 - 1
		soundManager.startSound("core/$soundId", 1f, balance, 0)
	}

	private val spawnManRunnable: Runnable = Runnable {
		val house = window.house
		val scale = house.requiredContext.scaleFactor
		// Used as the clip scale: 225 over the view height, so a 450-high view draws clips at 0.5.
		val duration = 225f / house.landscape.viewHeight
		var actor = manActor
		if (actor == null) {
			val ticker = house.frameTimer
			actor = WalkingActor(this)
			manActor = actor
			actor.setTicker(ticker)
			actor.finishDispatcher.add(tickListener)
		}
		actor.isEnabled = isVisible
		var y = 2 * duration * scale
		// clip.y = height + y sets the clip below the window's bottom edge. A window shorter than
		// 24 scaled units pushes it down by the shortfall; with duration*scale 1 and height 20, y
		// = 2 + 4 = 6.
		if (height < 24 * duration * scale) y += 24 * duration * scale - height
		var profileName: String = profileNames!![(profileNames!!.size * RandomSource.nextFloat()).toInt()]
		val context = house.requiredContext.context
		val day: MomentDay = context.day
		var skeleton = false
		// on a notable date a skeleton may pass by instead
		if (day.isNotableDate(1) && context.isVisible()) {
			profileName = skeletonNames!![(skeletonNames!!.size * RandomSource.nextFloat()).toInt()]
			// y is reduced by a random fraction of 10 * duration * scale, and half the skeletons
			// are flipped.
			y -= (10 * duration * RandomSource.nextFloat() * scale).toFloat()
			skeleton = RandomSource.nextFloat() < 0.5
		}
		val clip: DisplayObject = house.requireDob(profileName)
		clip.name = profileName
		clip.scaleX = duration
		clip.scaleY = duration
		if (skeleton) clip.scaleX = -clip.scaleX
		clip.y = height + y
		actor.mc = clip
		val sp: Float = RandomUtils.gaussian(10f, 10f) * scale
		actor.speed = sp
		// With probability 0.05 the walker gets gaussian(40, 40) in place of gaussian(10, 10).
		if (RandomSource.nextFloat() < 0.05) {
			actor.speed = RandomUtils.gaussian(40f, 40f) * scale
		}
		actor.startX = 0f
		actor.centerX = width
		// The clip flip and the negated speed go together so that half the walkers cross the other
		// way. A skeleton already flipped above is flipped back here.
		if (RandomSource.nextFloat() > 0.5) {
			clip.scaleX = -clip.scaleX
			actor.speed = -actor.speed
		}
		val scaleFactor: Float = duration
		// Speed ends up multiplied by both the device scale and duration.
		actor.speed = actor.speed * scaleFactor
		currentTask = actor
		actor.start()
	}

	private val spawnWomanRunnable: Runnable = Runnable {
		val house = window.house
		val scale = house.requiredContext.scaleFactor
		val duration = 225f / house.landscape.viewHeight
		val ticker = window.house.frameTimer
		var actor = womanActor
		if (actor == null) {
			actor = HumanReaction(this)
			womanActor = actor
			actor.setTicker(ticker)
			actor.finishDispatcher.add(tickListener)
		}
		actor.isEnabled = isVisible
		var profileName = frontNames!![(frontNames!!.size * RandomSource.nextFloat()).toInt()]
		// The variant is 2 when the picked name starts with "Woman", otherwise 1. A skeleton
		// swapped in below keeps the variant of the original pick.
		actor.variant = if (StringUtils.indexOf(profileName, "Woman") == 0) 2 else 1
		var y = duration * scale
		if (height < 24 * duration * scale) y += 24 * duration * scale - height
		val context = window.house.context2
		actor.mirrored = false
		if (context.day.isNotableDate(1) && context.isVisible()) {
			profileName = skeletonNames!![(skeletonNames!!.size * RandomSource.nextFloat()).toInt()]
			if (RandomSource.nextFloat() < 0.5) {
				actor.mirrored = true
			}
		}
		val clip: DisplayObject = house.requireDob(profileName)
		actor.scale = duration
		actor.mc = clip
		actor.baseX = 0f
		actor.stageWidth = width
		actor.startY = height + y
		actor.duration = actor.duration
		currentTask = actor
		actor.start()
	}

	private val spawnCatRunnable: Runnable = Runnable {
		val house = window.house
		val ticker = window.house.frameTimer
		val duration = 225f / house.landscape.viewHeight
		var actor = catActor
		if (actor == null) {
			actor = CatAnimation(this)
			actor.setTicker(ticker)
			actor.finishDispatcher.add(tickListener)
			catActor = actor
		}
		actor.isEnabled = isVisible
		val clip: DisplayObject = window.house.requireDob("CatShadow")
		clip.scaleX = duration
		clip.scaleY = duration
		if (RandomSource.nextFloat() > 0.5) {
			clip.scaleX = -clip.scaleX
		}
		actor.mc = clip
		actor.startX = 0.0f
		actor.endX = width
		// The cat starts one clip height below the window's bottom edge and moves to targetY =
		// height.
		actor.startY = height + DisplayUtil.getHeightOf(clip)
		actor.targetY = height
		currentTask = actor
		actor.start()
	}

	override fun onActiveChanged(value: Boolean) {
		// Activation starts the wait only when nothing is running; the running script is then
		// enabled or disabled to match.
		if (value && currentTask == null) startTimer()
		currentTask?.isEnabled = value
	}

	override fun applyLight(value: Boolean): Boolean {
		playVoice(value)
		return false
	}

	private fun pickSpawner() {
		val r = RandomSource.nextFloat().toDouble()
		// r = 0.5 spawns the walker, r = 0.85 the front-view figure, and r = 0.95 the cat.
		if (r < 0.8) {
			spawnManRunnable.run()
		} else if (r < 0.9) {
			spawnWomanRunnable.run()
		} else {
			spawnCatRunnable.run()
		}
	}

	private fun startTimer() {
		val context = window.house.context2
		var script = timer
		if (script == null) {
			val ticker = window.house.frameTimer
			script = TimeoutScript(1000)
			script.setTicker(ticker)
			script.finishDispatcher.add(changeListener)
			this.timer = script
		}
		script.isEnabled = isVisible
		val delay = RandomUtils.randomValueInRange(longDelay)
		// On notable date 1 with a visible context, the timeout comes from shortDelay instead of
		// longDelay.
		val t = if (context.day.isNotableDate(1) && context.isVisible()) {
			RandomUtils.randomValueInRange(shortDelay).toLong()
		} else {
			delay.toLong()
		}
		script.setTimeout(t)
		// The timer becomes currentTask, so hiding or deactivating during the wait reaches it.
		currentTask = script
		script.start()
	}

	override fun onShow() {
		if (isVisible && currentTask == null) startTimer()
	}

	override fun onHide() {
		// Hiding detaches and drops the timer, so the next start builds a fresh one. It also
		// cancels the running script if still active. The actors keep their listeners for reuse.
		timer?.let {
			it.finishDispatcher.remove(changeListener)
			timer = null
		}
		currentTask?.let {
			if (it.isActive) it.cancel()
			currentTask = null
		}
	}

	companion object {
		private val longDelay = Size(500f, 40000f)
		private val shortDelay = Size(500f, 0f)
		private val profileNames = arrayOf("ManThinProfile", "ManThickProfile", "WomanOnionProfile", "WomanShortHairProfile")
		private val frontNames = arrayOf("ManThinFront", "ManThickFront", "WomanOnionFront", "WomanShortHairFront")
		private val skeletonNames = arrayOf("Skeleton")
	}
}
