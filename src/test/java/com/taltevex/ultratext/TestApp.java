package com.taltevex.ultratext;

import android.app.Fragment;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app the way the phone does and runs the main looper for it.
 */
public class TestApp {

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Launches MainActivity and lets the main looper run until the app has left the splash. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Waits for up to 50 polls of 100 ms (5 s of looper time) for a screen other than the
        // splash; after that it returns anyway.
        for (int i = 0; i < 50 && (screen(controller.get()) == null || screen(controller.get()) instanceof SplashFragment); i++)
            idle(100);
        // A further 600 ms lets the first screen's transition finish.
        idle(600);
        return controller;
    }

    public static MainActivity start() {
        return launch(launcherIntent()).get();
    }

    public static Fragment screen(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Runs the main looper for the given time on its clock. */
    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }
}
