package animator;

import app.time.Ticker;

/**
 * The ticker that animations run on when none is set: the renderer installs its frame clock
 * with setDefaultTicker; until then a ticker of its own stands in, which nothing ticks.
 */
public final class Tweens {
    private static Ticker defaultTicker;

    private Tweens() {
    }

    public static synchronized Ticker defaultTicker() {
        if (defaultTicker == null) {
            defaultTicker = new Ticker();
        }
        return defaultTicker;
    }

    public static synchronized void setDefaultTicker(Ticker ticker) {
        defaultTicker = ticker;
    }
}
