/*
 * Builds a DisplayList tree from AlroRel wrapper objects: parseArmatureData walks each armature
 * item, and parseArmature fills an Armature with bones, slot references, a skin and animations, in
 * that order. Frame counts are turned into times with 1000 / frameRate, and computeFrameOffsets
 * then gives each frame a start position and stretches the last frame to its timeline's duration.
 * Display data from skin slots is added to the root DisplayList as it is parsed, so that list is
 * shared by every armature. Inside parseAnimation, top-level frames come first, then slot
 * timelines, then bone timelines, and AnimationOffsets is applied last.
 */
package app.armature2

import animation.offset.AnimationOffsets
import app.core.Log2
import alrorel.wrapper.AnimationBase
import alrorel.wrapper.ArmatureBase
import alrorel.wrapper.ArmatureItemBase
import alrorel.wrapper.BoneBase
import alrorel.wrapper.DisplayBase
import alrorel.wrapper.FrameBase
import alrorel.wrapper.SkinBase
import alrorel.wrapper.SlotBase
import alrorel.wrapper.TimelineBase
import alrorel.wrapper.TransformBase
import display.AnimationData
import display.Armature
import app.anim.Bone
import display.BoneTimeline
import display.BoneTimelineData
import display.DisplayData
import display.DisplayItem
import display.DisplayItemList
import display.DisplayList
import display.Frame
import display.Keyframe
import display.Transform
import display.TransformFrame
import display.TransformTimeline
import gl.particles.Vector2
import math.MathUtils

/**
 * Turns AlroRel wrapper data into a DisplayList tree; checkNotNull throws
 * IllegalStateException on any missing required item.
 */
object ArmatureParser {

    /**
     * The frame rate is read once here and passed down to every duration conversion, and addFrames
     * is always true from this entry point. A null armature item throws IllegalStateException and
     * aborts the whole parse.
     */
    fun parseArmatureData(armature: ArmatureBase): DisplayList {
        val frameRate = armature.getFrameRate()
        val armatureData = DisplayList().apply {
            setName(armature.getName())
        }
        var i = 0
        val n = armature.getArmatureLength()
        while (i < n) {
            val ad = armature.armatureItem(i)
            val armature = parseArmature(checkNotNull(ad), armatureData, frameRate, true)
            armatureData.addChild(armature)
            i++
        }
        return armatureData
    }

    /**
     * Each skin slot is read twice: here as a plain bone reference (name and parent), then again
     * by parseSkin with its display. Animations are parsed last and receive the armature as it
     * stands after bones, slots and skin are set.
     */
    private fun parseArmature(ad: ArmatureItemBase, armatureData: DisplayList, frameRate: Int, addFrames: Boolean): Armature {
        val armature = Armature()
        armature.name = ad.getName()
        var i = 0
        val n = ad.getBoneLength()
        while (i < n) {
            val bd = ad.bone(i)
            val bone = parseBone(checkNotNull(bd), addFrames)
            armature.addBone(bone)
            i++
        }
        // Every armature item must have a skin, or this throws.
        val sd = checkNotNull(ad.getSkin())
        var i2 = 0
        val n2 = sd.getSlotLength()
        while (i2 < n2) {
            val s = checkNotNull(sd.slot(i2))
            val boneRef = parseBoneRef(s)
            armature.addSlot(boneRef)
            i2++
        }
        armature.skin = parseSkin(sd, armatureData)

        i = 0
        val n3 = ad.getAnimationLength()
        while (i < n3) {
            val animationData = ad.animation(i)
            val animation = parseAnimation(checkNotNull(animationData), armature, frameRate, addFrames)
            armature.addAnimation(animation)
            i++
        }

        return armature
    }

    private fun parseBone(bd: BoneBase, addFrames: Boolean): Bone {
        val bone = Bone()
        bone.name = bd.getName()
        bone.parent = bd.getParent()
        bone.length = bd.getLength()
        bone.inheritRotation = bd.getInheritRotation()
        bone.inheritScale = bd.getInheritScale()
        // With no wrapper transform, parseTransform returns early and bone.transform keeps its
        // initial values.
        parseTransform(bd.getTransform(), bone.transform)
        if (addFrames)
            bone.timeline.addTransform(bone.transform)
        return bone
    }

    /**
     * Name and type are required. The pivot is always a fresh Vector2. For type "armature" neither
     * transform nor pivot is read, so both keep their initial values. The result is added to
     * parent with no check for an entry of the same name.
     */
    private fun parseSlot(slot: DisplayBase, parent: DisplayList): DisplayData {
        val d = DisplayData()
        d.name = checkNotNull(slot.getName())
        d.type = checkNotNull(slot.getType())
        d.transform = Vector2()
        val transform = slot.getTransform()
        if (d.type != "armature")
            parseTransform(transform, d.shape, d.transform)
        parent.addDisplayData(d)
        return d
    }

    private fun parseFrameTiming(fd: FrameBase, f: Frame, frameRate: Int) {
        // toInt truncates toward zero: 5 frames at 24 fps gives 208.33, stored as 208. A frameRate
        // of 0 makes the float infinite or NaN, which toInt turns into Int.MAX_VALUE or 0.
        f.duration = (checkNotNull(fd.getDuration()).toFloat() * 1000f / frameRate).toInt()
        f.action = fd.getAction()
        f.event = fd.getEvent()
    }

    /**
     * Yields one DisplayItem per slot, in slot order; slots that carry a display also add their
     * DisplayData to parent.
     */
    private fun parseSkin(sd: SkinBase, parent: DisplayList): DisplayItemList {
        val displayItemListData = DisplayItemList()
        displayItemListData.name = checkNotNull(sd.getName())
        var i = 0
        val n = sd.getSlotLength()
        while (i < n) {
            val slot = checkNotNull(sd.slot(i))
            val dd = parseSkinSlot(slot, parent)
            displayItemListData.addItem(dd)
            i++
        }
        return displayItemListData
    }

    private fun parseSkinSlot(slot: SlotBase, parent: DisplayList): DisplayItem {
        val skinSlot = DisplayItem()
        skinSlot.name = checkNotNull(slot.getName())
        // type holds the slot's parent name, as in parseBoneRef. When getDisplay is null,
        // displayData is left unset.
        skinSlot.type = checkNotNull(slot.getParent())
        val display = slot.getDisplay()
        if (display != null) {
            val sd = parseSlot(display, parent)
            skinSlot.displayData = sd
        }
        return skinSlot
    }

    private fun parseBoneRef(slot: SlotBase): DisplayItem {
        val boneRef = DisplayItem()
        boneRef.name = checkNotNull(slot.getName())
        boneRef.type = checkNotNull(slot.getParent())
        return boneRef
    }

    fun parseAnimation(animation: AnimationBase, armatureData: Armature, frameRate: Int, addFrames: Boolean): AnimationData {
        val animationData = AnimationData()
        animationData.name = checkNotNull(animation.getName())
        // offsetX holds the frame rate and offsetY the loop value, as read.
        animationData.offsetX = frameRate
        // For example, 60 frames at 30 fps gives 2000.
        animationData.duration = MathUtils.toIntRoundedFloat(animation.getDuration() * 1000f / frameRate)
        animationData.offsetY = animation.getLoop()
        animationData.scale = animation.getScale().toFloat()
        animationData.enabled = true

        var i = 0
        val n = animation.getFrameLength()
        while (i < n) {
            val f = animation.frame(i)
            val sFrame = parseSlotFrame(checkNotNull(f), frameRate, addFrames)
            animationData.addEntry(sFrame)
            i++
        }
        // animationData.duration must be set before this call, because the last frame is stretched
        // to it.
        computeFrameOffsets(animationData)

        // Starts at the full duration and drops to the smallest last-frame duration among
        // non-empty timelines. After computeFrameOffsets, a last frame's duration is the time from
        // its start to the animation's end.
        var minDuration = animationData.duration

        i = 0
        val n2 = animation.getTimelineLength()
        // The same timelines are read a second time, now as bone timelines of keyframes rather
        // than transform frames.
        while (i < n2) {
            val s = animation.timeline(i)
            val timeline = parseSlotTimeline(checkNotNull(s), animationData.duration, frameRate, addFrames)
            var frames = timeline.frames
            // Timelines without frames are not added.
            if (!frames.isEmpty()) {
                var f = frames[frames.size - 1]
                minDuration = Math.min(minDuration, f.duration)
                animationData.addTask(timeline)
            }
            i++
        }
        i = 0
        val n3 = animation.getTimelineLength()
        while (i < n3) {
            val s = animation.timeline(i)
            val timeline = parseBoneTimeline(checkNotNull(s), animationData.duration, frameRate)
            val frames = timeline.frames
            if (!frames.isEmpty()) {
                val f = timeline.frames[timeline.frames.size - 1]
                minDuration = Math.min(minDuration, f.duration)
                animationData.addAnimation(timeline)
            }
            i++
        }

        // With duration 2000 and frames of 500 and 500, the last frame starts at 500 and lasts
        // 1500. A one-frame slot timeline lasts 2000, so frameCount becomes 1500.
        val totalFrameCount = if (animationData.frames.isEmpty()) minDuration else
            Math.min(minDuration, animationData.frames[animationData.frames.size - 1].duration)
        animationData.frameCount = totalFrameCount
        // Runs only after frameCount and all timelines are in place.
        AnimationOffsets.applyArmatureOffset(animationData, armatureData, addFrames)
        return animationData
    }

    private fun parseKeyframe(fd: FrameBase, frameRate: Int): Keyframe {
        val f = Keyframe()
        parseFrameTiming(fd, f, frameRate)
        f.visible = !fd.getHide()
        f.displayIndex = fd.getDisplayIndex()
        return f
    }

    /**
     * duration is the animation's, not the timeline's, so each timeline's last keyframe runs to
     * the animation's end.
     */
    private fun parseBoneTimeline(s: TimelineBase, duration: Int, frameRate: Int): BoneTimeline {
        val timeline = BoneTimeline()
        timeline.name = s.getName()
        timeline.scale = s.getScale()
        timeline.offset = s.getOffset()
        timeline.duration = duration

        var i = 0
        val n = s.getFrameLength()
        while (i < n) {
            val ifl = s.frame(i)
            val kf = parseKeyframe(checkNotNull(ifl), frameRate)
            timeline.addKeyframe(kf)
            i++
        }
        computeFrameOffsets(timeline)

        return timeline
    }

    // Gives each frame its start position; the last frame runs to the end of the timeline
    private fun computeFrameOffsets(timeline: TransformTimeline) {
        // Durations 200, 300 and 100 on a 1000 timeline give positions 0, 200 and 500, and the
        // last frame's duration becomes 500. With no frames, f stays null and nothing changes.
        var lastDuration = 0
        var f: Frame? = null

        var i = 0
        val len2 = timeline.frames.size
        while (i < len2) {
            f = timeline.frames[i]
            f.position = lastDuration
            lastDuration += f.duration
            i++
        }

        if (f != null) {
            f.duration = timeline.duration - f.position
        }
    }

    /**
     * A null t leaves d and p untouched. A null d skips the transform, and a null p skips the
     * pivot.
     */
    private fun parseTransform(t: TransformBase?, d: Transform?, p: Vector2? = null) {
        if (t == null) {
            return
        }
        if (d != null) {
            d.x = t.getX()
            d.y = t.getY()
            // skew is given in degrees, stored in radians
            d.skewX = t.getSkX() * 0.017453292f
            d.skewY = t.getSkY() * 0.017453292f
            d.scaleX = t.getScX()
            d.scaleY = t.getScY()
        }
        if (p != null) {
            val px = t.getPX()
            val py = t.getPY()
            if ("" == px) Log2.logSevere("empty string")
            // A null or empty coordinate becomes NaN. Other text goes through toFloat, so "12.5"
            // gives 12.5f and non-numeric text throws NumberFormatException.
            p.components[0] = if (px == null || "" == px) Float.NaN else px.toFloat()
            p.components[1] = if (py == null || "" == py) Float.NaN else py.toFloat()
        }
    }

    private fun parseSlotTimeline(s: TimelineBase, duration: Int, frameRate: Int, addFrames: Boolean): BoneTimelineData {
        val timeline = BoneTimelineData()
        timeline.name = s.getName()
        timeline.scale = s.getScale()
        timeline.offset = s.getOffset()
        // The pivot is copied from the timeline as given; here it is not parsed from text.
        timeline.position.components[0] = s.getPX()
        timeline.position.components[1] = s.getPY()
        timeline.duration = duration

        var i = 0
        val n = s.getFrameLength()
        while (i < n) {
            val ifl = s.frame(i)
            val f = parseSlotFrame(checkNotNull(ifl), frameRate, addFrames)
            timeline.addFrame(f)
            i++
        }

        computeFrameOffsets(timeline)
        return timeline
    }

    /**
     * Shares timing and visibility handling with parseKeyframe, and also reads a transform, a
     * pivot and per-axis scale offsets.
     */
    private fun parseSlotFrame(fd: FrameBase, frameRate: Int, addFrames: Boolean): TransformFrame {
        val f = TransformFrame()
        parseFrameTiming(fd, f, frameRate)
        f.visible = !fd.getHide()
        parseTransform(fd.getTransform(), f.transform, f.pivot)
        if (addFrames)
            f.timeline.addTransform(f.transform)
        f.scaleOffset.components[0] = fd.getScXOffset()
        f.scaleOffset.components[1] = fd.getScYOffset()
        return f
    }

}
