/*
 * Stores and reads two timestamps in the YoModel settings under the keys psiBuyUnlimitedTimestamp
 * and psiDisplayTimestamp. Each timestamp method formats the current time and writes it as a
 * string. Each getter reads that string back and parses it with TimeUtils.
 */
package yo.lib.mp.model.options;

import app.flags.KeyValueStore;

import app.time.TimeUtils;

import yo.lib.mp.model.YoModel;

public final class AdsSettings {
    public static final AdsSettings INSTANCE = new AdsSettings();

    private AdsSettings() {
    }

    public final long getPsiBuyUnlimitedTimestamp() {
        // A missing key yields the null default, which is passed straight to parseTimestamp; the
        // result for null is whatever parseTimestamp returns.
        String timestamp = YoModel.getSettings().getString("psiBuyUnlimitedTimestamp", null);
        return TimeUtils.parseTimestamp(timestamp);
    }

    public final long getPsiDisplayTimestamp() {
        String timestamp = YoModel.getSettings().getString("psiDisplayTimestamp", null);
        return TimeUtils.parseTimestamp(timestamp);
    }

    public final void timestampPsiBuyUnlimited() {
        long currentTime = TimeUtils.currentTime();
        String formatTimestamp = TimeUtils.formatTimestamp(currentTime);
        // A null format result throws IllegalStateException instead of being stored, so this
        // method never writes null to the key.
        if (formatTimestamp == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        YoModel.getSettings().putString("psiBuyUnlimitedTimestamp", formatTimestamp);
    }

    public final void timestampPsiDisplay() {
        long currentTime = TimeUtils.currentTime();
        String formatTimestamp = TimeUtils.formatTimestamp(currentTime);
        if (formatTimestamp == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        // The guard above is the same as in timestampPsiBuyUnlimited; the two setters differ only
        // in the key they write.
        YoModel.getSettings().putString("psiDisplayTimestamp", formatTimestamp);
    }
}
