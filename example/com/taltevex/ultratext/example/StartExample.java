/*
 * Launches MainActivity under Robolectric with the launcher intent and runs the main looper until
 * a fragment other than the splash fills the container. It then draws the window's decor view into
 * a bitmap and saves it as a PNG. main wraps the test in JUnitCore so it runs as a plain program
 * and reports through its exit code.
 */
package com.taltevex.ultratext.example;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.taltevex.ultratext.MainActivity;
import com.taltevex.ultratext.R;
import com.taltevex.ultratext.SplashFragment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as the phone's launcher does, with Robolectric as the host, and writes a picture
 * of the screen it reaches to target/screens/start.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    public static void main(String[] args) {
        // Runs the class's tests through the Robolectric runner named in @RunWith; failures are
        // collected in the result, not thrown.
        org.junit.runner.Result result = JUnitCore.runClasses(StartExample.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        // The exit code is 0 only when every test passed, so a shell script can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start, resume and visible, so its window has
        // a decor view.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        // The host's part: the main looper runs until the app has reported ready and left the splash.
        Fragment screen = activity.getFragmentManager().findFragmentById(R.id.container);
        // At most 100 rounds of 100 ms of looper time, about 10 simulated seconds; if the splash
        // is still up then, the picture is taken anyway.
        for (int i = 0; i < 100 && (screen == null || screen instanceof SplashFragment); i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            screen = activity.getFragmentManager().findFragmentById(R.id.container);
        }
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

        View decor = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view has zero width or height, so the activity must be
        // laid out by now.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screens/start.png");
        // The path is relative to the working directory; mkdirs creates target/screens when it is
        // absent.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // screen is the fragment found on the last loop round, so this can print SplashFragment or
        // none if the wait ran out.
        System.out.println("Screen reached: " + (screen == null ? "none" : screen.getClass().getSimpleName()));
        System.out.println("Picture: " + png.getAbsolutePath());
    }
}
