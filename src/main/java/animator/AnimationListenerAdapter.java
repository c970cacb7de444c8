package animator;

/** An Animation.Listener to extend where only some of its methods are wanted. */
public abstract class AnimationListenerAdapter implements Animation.Listener {
}
