/*
 * Lists the native Spine calls in three groups: renderer-scoped calls on a skeleton picked by its
 * int index, calls on a skeleton by long handle, and calls on long handles for track entries,
 * animation states and animation data. The animation-state methods that set or queue an animation
 * return a long, the kind of handle the trackEntry methods take. Animation, slot, bone, skin and
 * attachment names are passed as strings.
 */
package platform;

import rs.lib.mp.pixi.MpPixiRenderer;
import rs.lib.mp.spine.SpineAnimationStateListener;

/**
 * The interface of the native Spine skeleton engine (a device-side library): the calls that
 * rs.lib.android.RsAndroidNativeSpine binds to native code. Skeletons are addressed by an int index
 * with their renderer; skeletons, track entries, animation states and data by long handles.
 */
public interface NativeSpineApi {
    /**
     * The atlas comes as bytes and each texture as its own byte array, and results are written
     * into the caller's long metrics array.
     */
    int loadSkeleton(MpPixiRenderer renderer, String pathName, String[] names, byte[] atlasBytes, byte[][] textureData, long[] metrics);
    void setSkeleton(int index, MpPixiRenderer renderer, String skeletonName, long[] metrics);
    int freeSkeleton(int index, MpPixiRenderer renderer);
    void update(int index, MpPixiRenderer renderer, float deltaTime);
    /**
     * Writes into the caller's outBounds array instead of returning one; getSlotAtlasRegion and
     * getBonePosition fill their out arrays the same way.
     */
    void getBounds(int index, MpPixiRenderer renderer, int order, float[] outBounds);
    void setColor(int index, MpPixiRenderer renderer, float[] skeletonColor, float[] slotColor);
    void renderSkeleton(int index, MpPixiRenderer renderer, int blendMode);
    void setColorForAttachment(int index, MpPixiRenderer renderer, String slotName, float[] slotColor);
    /**
     * Addressed by a slot index rather than a skeleton index, with placement, scale, rotation and
     * alpha given alongside the asset and variant names.
     */
    void attachSkeletonToSlot(int slotIndex, MpPixiRenderer renderer, String assetName, String variantName, float x, float y, float width, float height, float scaleX, float scaleY, float rotation, int category, int imageType, float alpha, boolean autoMask);
    int getSlotAtlasRegion(int index, MpPixiRenderer renderer, String slotName, float[] outData);
    void getBonePosition(int index, MpPixiRenderer renderer, String boneName, float[] outPosition);
    void setColorForSlot(int index, MpPixiRenderer renderer, String slotName, float[] skeletonColor, float[] slotColor, boolean debugOverride);
    /**
     * These three act on a skeleton handle and take no renderer.
     */
    void skeletonSetAttachment(long skeletonHandle, String slotName, String attachmentName);
    void skeletonSetScaleX(long skeletonHandle, float scaleX);
    void skeletonSetScaleY(long skeletonHandle, float scaleY);
    void trackEntrySetMixTime(long trackHandle, float mixTime);
    void trackEntrySetTimeScale(long trackHandle, float timeScale);
    void trackEntrySetMixDuration(long trackHandle, float mixDuration);
    float trackEntryGetTrackRemainingTime(long trackHandle);
    float trackEntryGetTrackTime(long trackHandle);
    float trackEntryGetAnimationStart(long trackHandle);
    float trackEntryGetAnimationEnd(long trackHandle);
    void trackEntrySetAnimationStart(long trackHandle, float timeSeconds);
    void trackEntrySetAnimationEnd(long trackHandle, float timeSeconds);
    void animStateSetTimeScale(long stateHandle, float timeScale);
    void animStateClearTrack(long stateHandle, int trackIndex);
    /**
     * Queue handling is switched off here and back on with animStateEnableQueue.
     */
    void animStateDisableQueue(long stateHandle);
    void trackEntrySetTrackTime(long trackHandle, float timeSeconds);
    boolean animStateHasAnimation(long stateHandle, MpPixiRenderer renderer, String animationName);
    /**
     * Listeners are registered together with the renderer, either on a single track entry or on
     * the whole animation state.
     */
    void trackEntrySetListener(long trackHandle, MpPixiRenderer renderer, SpineAnimationStateListener listener);
    void trackEntrySetAnimationLast(long trackHandle, float timeSeconds);
    void trackEntrySetTrackEnd(long trackHandle, float timeSeconds);
    void trackEntrySetAlpha(long trackHandle, float alpha);
    /**
     * Queues an empty animation on the track after delay, mixing out over mixDuration; in Spine
     * this fades the track's animation out.
     */
    long animStateAddEmptyAnimation(long stateHandle, MpPixiRenderer renderer, int trackIndex, float mixDuration, float delay);
    /**
     * Replaces the track's current animation, whereas animStateAddAnimation queues one after a
     * delay; both return the new track entry's handle.
     */
    long animStateSetAnimation(long stateHandle, MpPixiRenderer renderer, int trackIndex, String animationName, boolean loop);
    void trackEntrySetDelay(long trackHandle, float delaySeconds);
    long animStateAddAnimation(long stateHandle, MpPixiRenderer renderer, int trackIndex, String animationName, boolean loop, float delay);
    long animStateSetEmptyAnimation(long stateHandle, MpPixiRenderer renderer, int trackIndex, float mixDuration);
    void animStateSetEmptyAnimations(long stateHandle, MpPixiRenderer renderer, float mixDuration);
    void trackEntrySetReverse(long trackHandle, boolean reverse);
    long animStateGetCurrent(long stateHandle, int trackIndex);
    void trackEntrySetLoop(long trackHandle, boolean loop);
    String trackEntryGetAnimationName(long trackHandle);
    void animDataAddEvent(long eventHandle, String name, int eventType, String spriteName);
    void animStateSetListener(long stateHandle, MpPixiRenderer renderer, SpineAnimationStateListener listener);
    /**
     * Sets the mix time for one pair of animations; animDataSetDefaultMix sets it for pairs that
     * have none of their own.
     */
    void animDataSetMix(long dataHandle, String fromAnimation, String toAnimation, float mixDuration);
    void animStateEnableQueue(long stateHandle);
    void animDataSetDefaultMix(long dataHandle, float mixDuration);
    String skeletonGetSkin(long skeletonHandle);
    void skeletonSetToSetupPose(long skeletonHandle);
    void animStateClearTracks(long stateHandle);
    /**
     * Skins are read and set by name on a skeleton handle.
     */
    void skeletonSetSkin(long skeletonHandle, String skinName);
    boolean trackEntryIsComplete(long trackHandle);
    void trackEntrySetShortestRotation(long trackHandle, boolean shortestRotation);
}
