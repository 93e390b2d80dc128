/*
 * Static helper that installs the AndroidX splash screen on a given activity.
 */
package com.example.tvmate;

import android.app.Activity;

import androidx.core.splashscreen.SplashScreen;

public final class SplashScreenCompat {

    /**
     * Private so the class cannot be instantiated.
     */
    private SplashScreenCompat() {
    }

    public static void install(Activity activity) {
        SplashScreen.installSplashScreen(activity);
    }
}
