/*
 * Holds a static application context, set when the main activity is created and again by the
 * tests.
 */
package custom;

import android.content.Context;

/**
 * Self-served ad player; holds the application context that the ad config cache uses.
 */
public class CustomAdPlayer {
    public static Context appContext;
}
