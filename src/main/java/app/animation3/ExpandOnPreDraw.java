/*
 * Runs a one-shot expand animation the next time the observed view tree is about to draw.
 * onPreDraw unregisters itself and takes the content height minus offset as the distance to
 * travel. It shows the frame and expanded views, hides the collapsed view and runs a 250 ms
 * animator from 0 to 1. applyExpandFrame grows the content from offset, pushes the frame's top
 * margin down by the same amount, turns the arrow from 180 to 0 degrees and fades the views in.
 * finishExpand then resets the height to wrap-content, zeroes the top margin and hides the frame.
 */
package app.animation3;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

// Animates the content view open before it is next drawn.
public class ExpandOnPreDraw implements ViewTreeObserver.OnPreDrawListener {
    private final int offset;
    private final Views views;
    private final int bottomMargin;
    private final ViewTreeObserver observer;
    private final Interpolator interpolator;

     public ExpandOnPreDraw(ViewTreeObserver observer, Views views, int offset, Interpolator interpolator,  int bottomMargin) {
        this.observer = observer;
        this.views = views;
        this.offset = offset;
        this.interpolator = interpolator;
        this.bottomMargin = bottomMargin;
    }


    private void applyExpandFrame(int frameHeight,  ValueAnimator valueAnimator) {
        Float floatValue =  (Float) valueAnimator.getAnimatedValue();
        // With offset 100 and content 400 tall, frameHeight is 300, so the height goes from 100 at
        // value 0 to 400 at value 1, which is the measured height.
        views.content.getLayoutParams().height = (int) (floatValue * frameHeight + offset);
        ((FrameLayout.LayoutParams) views.frame.getLayoutParams()).setMargins(0, (int) (floatValue * frameHeight), 0, bottomMargin);
        views.arrow.setRotation(180 * (1 - floatValue));
        views.collapsedView.setAlpha(floatValue);
        views.expandedView.setAlpha(floatValue);
        views.expandedDetails.setAlpha(floatValue);
        views.content.requestLayout();
    }

    private void finishExpand() {
      views.content.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
      ((FrameLayout.LayoutParams) views.frame.getLayoutParams()).setMargins(0, 0, 0, bottomMargin);
      views.frame.setVisibility(View.GONE);
      ViewCompat.setRotation(views.arrow, 0);
    }

     @Override
     public boolean onPreDraw() {
      if (observer.isAlive()) {
        observer.removeOnPreDrawListener(this);
      }

        // The height is read before any visibility changes, so frameHeight reflects the layout at
        // the moment the draw is intercepted.
        int frameHeight = views.content.getHeight() - offset;
        views.frame.setVisibility(View.VISIBLE);
        views.collapsedView.setVisibility(View.GONE);
        views.expandedView.setVisibility(View.VISIBLE);
        views.expandedDetails.setVisibility(View.VISIBLE);
        ViewCompat.setImportantForAccessibility(views.expandedView, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1).setDuration(250L);
        valueAnimator.addUpdateListener(animation -> applyExpandFrame(frameHeight, animation));
        valueAnimator.setInterpolator(interpolator);
        valueAnimator.addListener(
            new AnimatorListenerAdapter() {
              @Override
              public void onAnimationEnd( Animator animation) {
                ExpandOnPreDraw.this.finishExpand();
              }
            });
        valueAnimator.start();

        // Returning false cancels this draw pass, so nothing is drawn from the layout as it was
        // before the animation set its first frame.
        return false;
    }
}
