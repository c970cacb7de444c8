/*
 * Singleton that forwards the physics API to JNI native methods and keeps no Java-side state.
 * Worlds, bodies and joints are referred to by long handles returned from the create calls and
 * passed back into later calls, so a world handle is needed before any shape or body can be added
 * to it.
 */
package rs.lib.android;

import platform.NativePhysicsApi;

public final class RsAndroidNativePhysics implements NativePhysicsApi {
    public static final RsAndroidNativePhysics INSTANCE = new RsAndroidNativePhysics();

    private RsAndroidNativePhysics() {
    }

    @Override
    public native long createWorld(float gravityX, float gravityY);

    @Override
    public native void destroyWorld(long world);

    @Override
    public native void addBoxShape(long world, float halfWidth, float halfHeight, float restitution);

    @Override
    public native void addConvexShape(long world, float[] points, float restitution);

    @Override
    public native void addPlaneShape(long world, float rotation);

    /**
     * Body type and shape index are declared as floats, so callers convert integer values before
     * the call. The returned long is the kind of handle that applyTorque, getBodyTransform and
     * setBodyPosition take.
     */
    @Override
    public native long createBody(long world, float bodyType, float shapeIndex, float posX, float posY, float rotation,
                                  float mass, float friction, float restitution);

    @Override
    public native void applyTorque(long body, float torque);

    @Override
    public native void updateWorld(long world, float timeSeconds);

    @Override
    public native void clearWorld(long world);

    @Override
    public native void setWind(long world, float windX, float windY);

    @Override
    public native long createJointBall(long world, long bodyA, float bodyB, float anchorX, float anchorY, float anchorZ);

    @Override
    public native void setJointLengthFactor(long joint, float factor);

    @Override
    public native float[] getBodyTransform(long body);

    @Override
    public native void setBodyPosition(long body, float x, float y);
}
