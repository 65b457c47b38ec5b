/*
 * Launches WelcomeActivity with the launcher's intent, follows the first activity it starts,
 * accepts the first-run agreement if it shows, then lets the main looper and real time run before
 * reading the screen. The order matters: the agreement dialog can be clicked only after the looper
 * has run the new screen's queued work, and the drawing needs that screen laid out.
 */
package com.zendeza.cykj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendeza.cykj.activity.WelcomeActivity;
import com.zendeza.cykj.dialog.AgreeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does (README: the start command): App, WelcomeActivity, then the
 * screen it opens. Prints the visible texts of that screen and saves it as target/app-start.png.
 * Not part of the test suite (surefire runs *Test classes only).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        Intent next = null;
        // Polls up to 40 times, 100 ms apart, so about 4 s of real time; the loop stops at the
        // first recorded intent, and getNextStartedActivity consumes it.
        for (int i = 0; i < 40 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(screen).getNextStartedActivity();
        }
        // When nothing was started, the welcome screen itself is what gets printed and saved.
        if (next != null) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(cls, next).setup().get();
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // the first-run agreement, accepted as the user does
            if (dialog instanceof AgreeDialog && dialog.isShowing()) dialog.findViewById(R.id.go).performClick();
        }
        // About 2 s of rounds (20 × 100 ms), each running the looper's due tasks, so replies from
        // other threads reach the screen before it is read.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getName());
        printTexts(root);
        // Math.max keeps both sizes at least 1, since createBitmap throws on a zero width or
        // height, which a view without layout would give.
        Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /**
     * Pre-order walk: a view that is not VISIBLE stops the walk of its whole subtree, and
     * TextViews with empty text print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
