/*
 * Declares the native physics calls, all addressed by long handles. A world is made with a gravity
 * vector and given box, convex or plane shapes, and bodies are created in it that refer to a shape
 * by index. updateWorld advances the world by a time in seconds, and getBodyTransform reads a body
 * back as a float array.
 */
package platform;

/**
 * Rigid-body physics done in native code; worlds, bodies and joints are long handles owned by the native side.
 */
public interface NativePhysicsApi {
    long createWorld(float gravityX, float gravityY);
    void destroyWorld(long world);
    void addBoxShape(long world, float halfWidth, float halfHeight, float restitution);
    void addConvexShape(long world, float[] points, float restitution);
    void addPlaneShape(long world, float rotation);
    long createBody(long world, float bodyType, float shapeIndex, float posX, float posY, float rotation, float mass, float friction, float restitution);
    void applyTorque(long body, float torque);
    void updateWorld(long world, float timeSeconds);
    void clearWorld(long world);
    void setWind(long world, float windX, float windY);
    long createJointBall(long world, long bodyA, float bodyB, float anchorX, float anchorY, float anchorZ);
    void setJointLengthFactor(long joint, float factor);
    float[] getBodyTransform(long body);
    void setBodyPosition(long body, float x, float y);
}
