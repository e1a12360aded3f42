package com.gallavik.seventeen2;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallavik.seventeen2.Main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user meets it: the stand-ins run (content server, MQTT broker, light stick),
 * the host grants the permissions and switches Bluetooth and location on, MainActivity is launched
 * and the looper runs for 4 s. Prints the texts on screen and writes target/start-screen.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.start();
        try {
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            AppHost.run(4000);

            View screen = main.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(picture);
            screen.draw(canvas);
            StringBuilder texts = new StringBuilder();
            collect(main.getWindow().getDecorView(), texts);
            // Only the latest dialog counts, and it is centred by hand: a 300 px wide dialog over
            // a 360 px wide screen shifts (360 - 300) / 2 = 30 px right.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                View decor = dialog.getWindow().getDecorView();
                // Black at alpha 120 of 255 dims the already drawn screen before the dialog is
                // painted on top.
                canvas.drawARGB(120, 0, 0, 0);
                canvas.translate((screen.getWidth() - decor.getWidth()) / 2f, (screen.getHeight() - decor.getHeight()) / 2f);
                decor.draw(canvas);
                collect(decor, texts);
            }
            System.out.println("== Screen texts ==\n" + texts);
            // The path is relative to the working directory, and the target folder is not created
            // here, so opening the stream fails if that folder is missing.
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            AppHost.stop();
        }
    }

    /**
     * Walks the views depth-first in child order and adds one line per non-empty TextView. A view
     * that is not VISIBLE or has no visible rectangle is skipped together with its whole subtree.
     */
    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
