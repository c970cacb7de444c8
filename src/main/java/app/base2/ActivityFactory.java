/*
 * Abstract hook that builds a sign-in controller for an activity.
 */
package app.base2;

import android.app.Activity;

import signin.SignInController;

public abstract class ActivityFactory {
    public abstract SignInController createController(Activity activity);
}
