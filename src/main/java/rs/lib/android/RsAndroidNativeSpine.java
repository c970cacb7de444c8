/*
 * Singleton that exposes the Spine animation API as JNI native methods and keeps no Java-side
 * state. Per-skeleton calls such as update, setColor, getBounds and renderSkeleton take an int
 * index together with the renderer, and loadSkeleton and freeSkeleton both return an int.
 * Lower-level calls work on long handles for skeletons, animation states, track entries, animation
 * data and events: the animState set and add methods return a long, while the trackEntry methods
 * take a long handle. Listener objects are passed into native code together with the renderer, and
 * every result comes from the native side.
 */
package rs.lib.android;

import platform.NativeSpineApi;

import rs.lib.mp.pixi.MpPixiRenderer;
import rs.lib.mp.spine.SpineAnimationStateListener;

public final class RsAndroidNativeSpine implements NativeSpineApi {
    public static final RsAndroidNativeSpine INSTANCE = new RsAndroidNativeSpine();

    private RsAndroidNativeSpine() {
    }

    /**
     * Atlas data arrives as one byte array and texture data as an array of byte arrays, with
     * skeleton names and a long metrics array passed alongside; the int result is whatever the
     * native side returns.
     */
    @Override
    public native int loadSkeleton(MpPixiRenderer renderer, String pathName, String[] names, byte[] atlasBytes,
                                   byte[][] textureData, long[] metrics);

    @Override
    public native void setSkeleton(int index, MpPixiRenderer renderer, String skeletonName, long[] metrics);

    @Override
    public native int freeSkeleton(int index, MpPixiRenderer renderer);

    @Override
    public native void update(int index, MpPixiRenderer renderer, float deltaTime);

    /**
     * The method returns void, so bounds can come back only through the caller-supplied outBounds
     * array.
     */
    @Override
    public native void getBounds(int index, MpPixiRenderer renderer, int order, float[] outBounds);

    @Override
    public native void setColor(int index, MpPixiRenderer renderer, float[] skeletonColor, float[] slotColor);

    @Override
    public native void renderSkeleton(int index, MpPixiRenderer renderer, int blendMode);

    @Override
    public native void setColorForAttachment(int index, MpPixiRenderer renderer, String slotName, float[] slotColor);

    /**
     * Unlike its neighbours this call is keyed by a slot index, and it passes placement, scale,
     * rotation, category, image type, alpha and an autoMask flag to native code in a single call.
     */
    @Override
    public native void attachSkeletonToSlot(int slotIndex, MpPixiRenderer renderer, String assetName, String variantName,
                                            float x, float y, float width, float height, float scaleX, float scaleY,
                                            float rotation, int category, int imageType, float alpha,
                                            boolean autoMask);

    /**
     * Besides the int result, region data can come back only through the caller-supplied outData
     * array.
     */
    @Override
    public native int getSlotAtlasRegion(int index, MpPixiRenderer renderer, String slotName, float[] outData);

    @Override
    public native void getBonePosition(int index, MpPixiRenderer renderer, String boneName, float[] outPosition);

    @Override
    public native void setColorForSlot(int index, MpPixiRenderer renderer, String slotName, float[] skeletonColor,
                                       float[] slotColor, boolean debugOverride);

    /**
     * The skeletonSet calls act on a long skeleton handle directly and take no renderer.
     */
    @Override
    public native void skeletonSetAttachment(long skeletonHandle, String slotName, String attachmentName);

    @Override
    public native void skeletonSetScaleX(long skeletonHandle, float scaleX);

    @Override
    public native void skeletonSetScaleY(long skeletonHandle, float scaleY);

    @Override
    public native void trackEntrySetMixTime(long trackHandle, float mixTime);

    @Override
    public native void trackEntrySetTimeScale(long trackHandle, float timeScale);

    @Override
    public native void trackEntrySetMixDuration(long trackHandle, float mixDuration);

    /**
     * The trackEntryGet calls read float timing values back from native code for a given track
     * handle.
     */
    @Override
    public native float trackEntryGetTrackRemainingTime(long trackHandle);

    @Override
    public native float trackEntryGetTrackTime(long trackHandle);

    @Override
    public native float trackEntryGetAnimationStart(long trackHandle);

    @Override
    public native float trackEntryGetAnimationEnd(long trackHandle);

    @Override
    public native void trackEntrySetAnimationStart(long trackHandle, float timeSeconds);

    @Override
    public native void trackEntrySetAnimationEnd(long trackHandle, float timeSeconds);

    @Override
    public native void animStateSetTimeScale(long stateHandle, float timeScale);

    @Override
    public native void animStateClearTrack(long stateHandle, int trackIndex);

    @Override
    public native void animStateDisableQueue(long stateHandle);

    @Override
    public native void trackEntrySetTrackTime(long trackHandle, float timeSeconds);

    @Override
    public native boolean animStateHasAnimation(long stateHandle, MpPixiRenderer renderer, String animationName);

    /**
     * The listener is handed to native code together with the renderer; animStateSetListener has
     * the same shape but takes a state handle instead.
     */
    @Override
    public native void trackEntrySetListener(long trackHandle, MpPixiRenderer renderer, SpineAnimationStateListener listener);

    @Override
    public native void trackEntrySetAnimationLast(long trackHandle, float timeSeconds);

    @Override
    public native void trackEntrySetTrackEnd(long trackHandle, float timeSeconds);

    @Override
    public native void trackEntrySetAlpha(long trackHandle, float alpha);

    /**
     * This call, animStateSetAnimation, animStateAddAnimation and animStateSetEmptyAnimation each
     * return a long, the same type of handle that the trackEntry calls accept.
     */
    @Override
    public native long animStateAddEmptyAnimation(long stateHandle, MpPixiRenderer renderer, int trackIndex,
                                                  float mixDuration, float delay);

    @Override
    public native long animStateSetAnimation(long stateHandle, MpPixiRenderer renderer, int trackIndex, String animationName,
                                             boolean loop);

    @Override
    public native void trackEntrySetDelay(long trackHandle, float delaySeconds);

    @Override
    public native long animStateAddAnimation(long stateHandle, MpPixiRenderer renderer, int trackIndex,
                                             String animationName, boolean loop, float delay);

    @Override
    public native long animStateSetEmptyAnimation(long stateHandle, MpPixiRenderer renderer, int trackIndex, float mixDuration);

    /**
     * Unlike animStateSetEmptyAnimation, this takes no track index and returns nothing.
     */
    @Override
    public native void animStateSetEmptyAnimations(long stateHandle, MpPixiRenderer renderer, float mixDuration);

    @Override
    public native void trackEntrySetReverse(long trackHandle, boolean reverse);

    @Override
    public native long animStateGetCurrent(long stateHandle, int trackIndex);

    @Override
    public native void trackEntrySetLoop(long trackHandle, boolean loop);

    @Override
    public native String trackEntryGetAnimationName(long trackHandle);

    @Override
    public native void animDataAddEvent(long eventHandle, String name, int eventType, String spriteName);

    @Override
    public native void animStateSetListener(long stateHandle, MpPixiRenderer renderer, SpineAnimationStateListener listener);

    @Override
    public native void animDataSetMix(long dataHandle, String fromAnimation, String toAnimation, float mixDuration);

    @Override
    public native void animStateEnableQueue(long stateHandle);

    @Override
    public native void animDataSetDefaultMix(long dataHandle, float mixDuration);

    @Override
    public native String skeletonGetSkin(long skeletonHandle);

    @Override
    public native void skeletonSetToSetupPose(long skeletonHandle);

    @Override
    public native void animStateClearTracks(long stateHandle);

    @Override
    public native void skeletonSetSkin(long skeletonHandle, String skinName);

    @Override
    public native boolean trackEntryIsComplete(long trackHandle);

    @Override
    public native void trackEntrySetShortestRotation(long trackHandle, boolean shortestRotation);
}
