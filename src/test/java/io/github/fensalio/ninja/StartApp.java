/*
 * Launches PageActivity in Robolectric with the main/launcher intent that the home screen sends,
 * and lets its main-looper work settle. It then draws the window's decor view into a bitmap and
 * writes it out as a PNG. Native graphics mode and the fixed 360x640dp xhdpi qualifier give real
 * rendering at a fixed size.
 */
package io.github.fensalio.ninja;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import io.github.fensalio.ninja.app.PageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts PageActivity the way the launcher does and saves its screen to target/screen.png.
 * Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        PageActivity activity = Robolectric.buildActivity(PageActivity.class, intent)
                .setup().visible().get();
        // Twenty rounds of a 50 ms sleep and a looper idle give about one second for work handed
        // back from background threads to reach the main thread before the screenshot.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect; the path is relative to the
            // working directory, which Maven sets to the project root.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
