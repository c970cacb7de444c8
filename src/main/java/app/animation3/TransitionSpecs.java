/*
 * Builds three reusable framework transitions once, and only when FeatureSupport reports that
 * transitions are supported. The getters return them typed as Object so callers can pass them back
 * to beginTransition. When support is missing, the fields stay null, and beginTransition repeats
 * the same support check before casting and starting a delayed transition.
 */
package app.animation3;

import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import android.transition.AutoTransition;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;

 public class TransitionSpecs {
    private Transition standardTransition;
    private Transition quickTransition;
    private Transition fadeSetTransition;

     public TransitionSpecs() {
      if (FeatureSupport.supportsTransitions()) {
        standardTransition = new AutoTransition();
        standardTransition.setDuration(300);

        quickTransition = new AutoTransition();
        quickTransition.setDuration(150);
        quickTransition.setInterpolator(new AccelerateDecelerateInterpolator());
        // The two fades run one after the other, and setDuration on the set gives each child fade
        // 300 ms.
        fadeSetTransition = new TransitionSet()
                    .setOrdering(TransitionSet.ORDERING_SEQUENTIAL)
                    .addTransition(new Fade(Fade.OUT))
                    .addTransition(new Fade(Fade.IN))
                    .setDuration(300);
          }
        }


    /**
     * transition must be a Transition, such as one from the getters, or the cast throws
     * ClassCastException; a null makes TransitionManager use its default transition.
     */
    public void beginTransition(ViewGroup root, Object transition) {
      if (FeatureSupport.supportsTransitions()) {
        TransitionManager.beginDelayedTransition(root, (Transition) transition);
      }
    }

     public Object getStandardTransition() {
        return standardTransition;
    }

     public Object getFadeSetTransition() {
        return fadeSetTransition;
    }

     public Object getQuickTransition() {
        return quickTransition;
    }
}
