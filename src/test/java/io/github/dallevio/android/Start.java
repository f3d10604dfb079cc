/*
 * Builds the home screen once, lets its posted work run, prints its visible texts and draws the
 * decor view into a PNG.
 */
package io.github.dallevio.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start (README): launches MainActivity under Robolectric, the app's host here, prints the
 * texts the home screen shows and saves the screen as target/home.png. Not a test: surefire runs it
 * only when named, with -Dtest=Start. It sets no licence lease, so the screen shows the app as the
 * licence check leaves it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class Start {
    @Test public void home() throws Exception {
        Fixtures.fresh();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Posted UI work must run first, or the texts and picture could show the screen before it
        // settles.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.print(Fixtures.texts(root));
        // The bitmap takes the size layout gave the decor view, which the fixed width, height and
        // density qualifiers keep the same across runs.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The relative path resolves against the working directory of the run.
        File file = new File("target/home.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("画面已保存：" + file.getAbsolutePath());
    }
}
