package animator;

import java.util.ArrayList;
import java.util.List;

import app.time.Ticker;
import rs.lib.mp.event.ObjectEventListener;

/**
 * An animation run by a Ticker (the renderer's frame clock): once started it advances by each
 * tick's delta until its duration has passed, applying the interpolated progress through
 * update, and tells its listeners when it starts, ends or is cancelled. Cancelling (stop) tells
 * onAnimationCancel, then onAnimationEnd; ending early (end, finish) jumps to the final value,
 * then tells onAnimationEnd.
 */
public abstract class Animation {
    /** Told of an animation's course; every method does nothing unless overridden. */
    public interface Listener {
        default void onAnimationStart(Animation animation) {
        }

        default void onAnimationEnd(Animation animation) {
        }

        default void onAnimationCancel(Animation animation) {
        }

        default void onAnimationRepeat(Animation animation) {
        }
    }

    private final List<Listener> listeners = new ArrayList<>();
    private final ObjectEventListener tickListener = event -> onTick();
    private Ticker ticker;
    private Ticker subscribedTicker;
    private Interpolator interpolator = new Interpolator();
    private long duration = 300L;
    private long elapsedMs;
    private boolean running;
    private boolean disposed;

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    public Ticker getTicker() {
        return ticker;
    }

    /** The clock to run on; without one, start uses Tweens.defaultTicker(). */
    public void setTicker(Ticker ticker) {
        this.ticker = ticker;
        if (running) {
            subscribe();
        }
    }

    public Interpolator getInterpolator() {
        return interpolator;
    }

    /** Null runs the animation linearly. */
    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        if (duration < 0) {
            throw new IllegalArgumentException("duration=" + duration);
        }
        this.duration = duration;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isPlaying() {
        return running;
    }

    public boolean getPlaying() {
        return running;
    }

    public boolean isDisposed() {
        return disposed;
    }

    /** Starts from the beginning; a running animation starts over. */
    public void start() {
        if (disposed) {
            throw new IllegalStateException("Animation is disposed");
        }
        elapsedMs = 0L;
        running = true;
        onStart();
        subscribe();
        List<Listener> copy = new ArrayList<>(listeners);
        for (Listener listener : copy) {
            listener.onAnimationStart(this);
        }
        if (duration == 0L) {
            complete();
        }
    }

    public void play() {
        start();
    }

    /** Stops where it is: onAnimationCancel, then onAnimationEnd. Not running, does nothing. */
    public void cancel() {
        if (!running) {
            return;
        }
        running = false;
        unsubscribe();
        List<Listener> copy = new ArrayList<>(listeners);
        for (Listener listener : copy) {
            listener.onAnimationCancel(this);
        }
        for (Listener listener : copy) {
            listener.onAnimationEnd(this);
        }
    }

    public void stop() {
        cancel();
    }

    /** Jumps to the end value and ends. Not running, does nothing. */
    public void end() {
        if (!running) {
            return;
        }
        complete();
    }

    public void finish() {
        end();
    }

    /** Stops without telling the listeners, and lets go of them and of the ticker. */
    public void dispose() {
        running = false;
        unsubscribe();
        listeners.clear();
        disposed = true;
    }

    /** Called by start before the first frame, to take the start values. */
    protected void onStart() {
    }

    /** Applies the progress, from 0 at the start to 1 at the end (past the interpolator). */
    protected abstract void update(float progress);

    private void onTick() {
        if (!running || subscribedTicker == null) {
            return;
        }
        elapsedMs += subscribedTicker.getDeltaMs();
        if (elapsedMs >= duration) {
            complete();
            return;
        }
        float fraction = (float) elapsedMs / duration;
        update(interpolator != null ? interpolator.getInterpolation(fraction) : fraction);
    }

    private void complete() {
        update(1f);
        running = false;
        unsubscribe();
        List<Listener> copy = new ArrayList<>(listeners);
        for (Listener listener : copy) {
            listener.onAnimationEnd(this);
        }
    }

    private void subscribe() {
        Ticker wanted = ticker != null ? ticker : Tweens.defaultTicker();
        if (subscribedTicker == wanted) {
            return;
        }
        unsubscribe();
        subscribedTicker = wanted;
        wanted.getOnTick().addListener(tickListener);
    }

    private void unsubscribe() {
        if (subscribedTicker != null) {
            subscribedTicker.getOnTick().removeListener(tickListener);
            subscribedTicker = null;
        }
    }
}
