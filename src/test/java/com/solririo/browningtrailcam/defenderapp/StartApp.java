package com.solririo.browningtrailcam.defenderapp;

import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.phoneOnWifi;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.startMain;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solririo.browningtrailcam.defenderapp.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start command (see README), not part of the test run: launches MainActivity in
 * Robolectric with native graphics, the camera stand-in serving the folder of -Dwificam.card,
 * prints the texts on the screen and writes a PNG screenshot to -Dscreenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The phone is on the camera's Wi-Fi network.
        phoneOnWifi("TRAILCAM");

        // The start work runs on the activity's executor; after it, the loading dialog closes on
        // its 10 s timeout.
        MainActivity activity = startMain().get();
        // idleFor moves the main looper's clock on 10 s, so the timeout fires without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        // getShownDialogs lists every dialog ever shown, so only those still showing are printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("[dialog]");
                printTexts(dialog.getWindow().getDecorView());
            }
        }

        File file = new File(System.getProperty("screenshot", "target/screenshot.png"));
        // The decor view's size after the layout done by setup.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // With native graphics this renders real pixels into the bitmap.
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Invisible and gone subtrees are both skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView comes first, so buttons and edit fields, which extend it, print their text too.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                System.out.println(text);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
