/*
 * Builds one intent and runs the activity through create, start, resume and visible. It then
 * advances the paused main looper by 600 ms so that work delayed at start has run. Only after that
 * is the window drawn into an ARGB bitmap and encoded.
 */
package com.melberio.giddylizer.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLConnection;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of a start: MainActivity from the launcher intent, or from ACTION_SEND of the
 * file given by -Dimage=PATH; the window is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        String image = System.getProperty("image");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // An empty property counts as unset, so -Dimage= still gives a launcher start.
        if (image != null && !image.isEmpty()) {
            File file = new File(image).getAbsoluteFile();
            // The type is guessed from the file extension; an unknown extension gives null, so the
            // intent carries no type.
            intent = new Intent(Intent.ACTION_SEND).setType(URLConnection.guessContentTypeFromName(file.getName()))
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The tests show a shared photo appearing within 500 ms, so 600 ms lets it land before the
        // capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        View decor = activity.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, so this relies on setup() having laid
        // out the window.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // The relative path resolves against the working directory. The target folder must already
        // exist, or opening the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
