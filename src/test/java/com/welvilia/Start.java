/*
 * Drives one launch path with Robolectric's activity controllers. The launcher intent goes through
 * setup(), and the main looper is drained so that posted work and startActivity calls are
 * recorded. The application shadow's next started intent then decides whether a second screen is
 * built. The text dump walks the decor view recursively, and the image is drawn with native
 * graphics at the size given by the class's screen qualifiers.
 */
package com.welvilia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the start: Robolectric creates App, then the launcher (LoginActivity, which
 * moves on to MainActivity for a signed-in user); the texts on the first screen are printed and a
 * PNG of it is written to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // The launcher action and category give LoginActivity the same kind of intent a
        // home-screen tap would.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LoginActivity.class);
        Activity screen = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // Draining the main looper runs work LoginActivity posted during setup; a startActivity
        // call it makes is only recorded, so it has to be read back from the application shadow.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Only a redirect to MainActivity is followed; any other next activity, or none, leaves
        // the login screen as the one captured.
        if (next != null && MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            screen = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            ShadowLooper.idleMainLooper();
        }
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(root);
        // The bitmap takes the decor view's laid-out size, which follows from the qualifiers in
        // the class annotation.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the test's working directory, so the target folder
        // must already exist or the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // Invisible or gone views are skipped together with their whole subtree, so texts inside a
        // hidden container are never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
