package app.debug;

import android.content.Context;
import android.content.Intent;

import yo.activity.MainActivity;

/**
 * Helper class to create app-specific intents.
 * 
 *
 */
public abstract class WeatherIntents {
    
    /**
     * Creates the intent that opens the main activity.
     * @param context
     * @return
     */
    public static Intent createMainIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    /**
     * Opens the main activity with the extras locationId, date and time put exactly as given. Null
     * values are put as well.
     */
    public static Intent createLocationIntent(Context context, String locationId, String day, String time) {
        Intent intent = createMainIntent(context);
        intent.putExtra("locationId", locationId);
        intent.putExtra("date", day);
        intent.putExtra("time", time);
        return intent;
    }
}
