/*
 * Runs a one-shot collapse animation the next time the observed view tree is about to draw.
 * onPreDraw unregisters itself and measures how far the content is taller than collapsedHeight. It
 * snaps the content to collapsedHeight, pulls the frame up by that amount and then drives a 300 ms
 * animator from 0 to 1. On each frame, applyCollapseFrame grows the content back, slides the frame
 * down, turns the arrow from 0 to 180 degrees and fades out the expanded views. When the animation
 * ends, finishCollapse restores wrap-content height, hides the expanded views and shows the
 * collapsed one.
 */
package app.animation3;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

public class CollapseOnPreDraw implements ViewTreeObserver.OnPreDrawListener {
    private final int collapsedHeight;
    private final Views views;
    private final ViewTreeObserver observer;
    private final Interpolator interpolator;

    public CollapseOnPreDraw(ViewTreeObserver observer, Views views, int collapsedHeight, Interpolator interpolator) {
        this.observer = observer;
        this.views = views;
        this.collapsedHeight = collapsedHeight;
        this.interpolator = interpolator;
    }

    private void applyCollapseFrame(int frameHeight, int viewHeight, ValueAnimator valueAnimator) {
        Float floatValue = (Float) valueAnimator.getAnimatedValue();
        // At value 0 the content is collapsedHeight tall and the frame's top margin is
        // -frameHeight; at 1 the content is frameHeight taller and the margin is 0. For example,
        // collapsedHeight 100 and frameHeight 200 move the height from 100 to 300.
        views.content.getLayoutParams().height = (int) (floatValue * frameHeight + collapsedHeight);
        ((FrameLayout.LayoutParams) views.frame.getLayoutParams()).setMargins(0, (int) (-frameHeight * (1 - floatValue)), 0, viewHeight);
        ViewCompat.setRotation(views.arrow,  180 * floatValue);
        views.expandedView.setAlpha(1 - floatValue);
        views.expandedDetails.setAlpha(1 - floatValue);
        views.content.requestLayout();
    }

    private void finishCollapse() {
      views.content.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
      ViewCompat.setRotation(views.arrow, 180);
      views.expandedView.setVisibility(View.GONE);
      views.expandedDetails.setVisibility(View.GONE);
      views.collapsedView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onPreDraw() {
      if (observer.isAlive()) {
        observer.removeOnPreDrawListener(this);
      }

        // Both heights are read before the layout params are changed below, so delta is measured
        // from the content as currently laid out.
        int delta = views.content.getHeight() - collapsedHeight;
        int viewHeight = views.footer.getHeight();

        views.content.getLayoutParams().height = collapsedHeight;
        ((FrameLayout.LayoutParams) views.frame.getLayoutParams()).setMargins(0 ,-delta ,0 ,viewHeight );
        views.content.requestLayout();

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1).setDuration(300L);
        valueAnimator.setInterpolator(interpolator);
        valueAnimator.addUpdateListener(animation -> applyCollapseFrame(delta, viewHeight, animation));
        valueAnimator.addListener(
            new Animator.AnimatorListener() {
              @Override
              public void onAnimationCancel( Animator animation) {}

              @Override
              public void onAnimationRepeat( Animator animation) {}

              @Override
              public void onAnimationStart( Animator animation) {}

              @Override
              public void onAnimationEnd( Animator animation) {
                CollapseOnPreDraw.this.finishCollapse();
              }
            });
        valueAnimator.start();

        // Returning false cancels this draw pass, so the frame laid out with the old params is not
        // drawn.
        return false;
    }
}
