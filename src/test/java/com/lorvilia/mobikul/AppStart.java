/*
 * Launches the app through startApp against STAND_IN and lets the main looper and real time run so
 * image loads can finish. It then lays the window out at 720 by 1280, prints every visible
 * non-empty text and saves the drawn screen as a PNG. The waiting comes first because both the
 * printed texts and the picture show whatever the screen holds when the loop ends.
 */
package com.lorvilia.mobikul;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvilia.mobikul.ui.activity.MainActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: starts the app the way a phone does (the Application, then the launcher, which
 * opens the home screen) against the store stand-in, prints the texts on the home screen and
 * writes a screenshot to target/app-start.png. Run it as the README says.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("Store stand-in at " + STAND_IN.homeUrl());
        MainActivity main = startApp();
        // Picasso hands its images over in timed batches: let the clock run while they load.
        for (int i = 0; i < 30; i++) {
            // Thirty rounds give 6 seconds of looper time (30 × 200 ms) and about 3 seconds of
            // real time (30 × 100 ms). Each sleep gives the loader threads time to deliver before
            // the next idle hands their results to the screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
        View screen = main.getWindow().getDecorView();
        // The decor view is measured and laid out explicitly at the bitmap's size, so draw below
        // fills exactly the 720 by 1280 bitmap created for it.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        printTexts(screen);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, otherwise FileOutputStream throws and the run
        // fails before anything is saved.
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/app-start.png");
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE (INVISIBLE or GONE) is skipped together with its whole
        // subtree, so texts inside hidden containers are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
