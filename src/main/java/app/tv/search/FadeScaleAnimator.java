/*
 * Scales a view between its normal size and a target scale, and optionally fades its alpha, driven
 * by a single progress value from 0 (unfocused) to 1 (focused). animateTo either jumps straight to
 * the end or starts a TimeAnimator, whose onTimeUpdate eases the elapsed time and feeds
 * applyProgress. Alpha is animated separately by the view's own property animator. Restarting in
 * mid-animation continues from the current progress instead of snapping back.
 */
package app.tv.search;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeAnimator;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class FadeScaleAnimator implements TimeAnimator.TimeListener {

	public boolean animateAlpha = false;
	public float targetAlpha = 0.8F;

	private float progress = 0,
			startProgress,
			progressDelta;

	private final TimeAnimator timeAnimator = new TimeAnimator();
	private final View view;
	private final int durationMs;
	private final float scaleRange;
	private ViewPropertyAnimator viewAnimator;

	private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
	public FadeScaleAnimator(View view, float targetScale, int durationMs) {
		this.view = view;
		this.durationMs = durationMs;
		// For example, targetScale 1.2 gives 0.2, so progress 1 yields scale 1.2.
		this.scaleRange = targetScale - 1;
		timeAnimator.setTimeListener(this);
	}

	private void endAnimation() {
		timeAnimator.end();
	}

	public void animateTo(final boolean focused, boolean immediate) {
		endAnimation();

		float target = focused ? 1 : 0;
		// With targetAlpha 0.8, focused gives 1.0 and unfocused gives 0.8.
		float endAlpha = targetAlpha + (1 - targetAlpha) * target;

		if (viewAnimator != null) {
			viewAnimator.cancel();
		}
		if (immediate) {
			applyProgress(target);
			if (animateAlpha)
				view.setAlpha(endAlpha);
		}
		else if (progress != target) {
			startProgress = progress;
			// The delta is negative when unfocusing; for example, going from 0.4 to 0 gives -0.4.
			progressDelta = target - progress;

			timeAnimator.start();

			if (animateAlpha) {
				viewAnimator = view.animate();
				viewAnimator.alpha(endAlpha);
				viewAnimator.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						viewAnimator = null;
					}
				});
			}
		}
	}

	public void applyProgress(float progress) {
		this.progress = progress;
		float scale = 1 + progress * scaleRange;
		view.setScaleX(scale);
		view.setScaleY(scale);
		if (animateAlpha) {
			view.setAlpha(targetAlpha + progress * (1 - targetAlpha));
		}
	}

	@Override
	public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
		float i = 0;
		// At or past the duration, progress clamps to 1 and the animator stops.
		if (totalTime >= durationMs) {
			timeAnimator.end();
			i = 1;
		}
		else
			i = (float) ((double) totalTime / durationMs);

		Interpolator ip = interpolator;
		if (ip != null)
			i = ip.getInterpolation(i);

		// For example, start 0.4 with delta -0.4 at an eased 0.5 gives 0.2.
		applyProgress(startProgress + i * progressDelta);
	}

}
