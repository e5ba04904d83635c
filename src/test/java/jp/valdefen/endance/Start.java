package jp.valdefen.endance;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start here: launches DanceActivity in Robolectric as Android does, runs it past the
 * 5 s splash fallback, prints the app's log and writes the screen to target/screen.png.
 * Not a test: run it with mvn test -Dtest=Start (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    /**
     * idleFor runs the main looper 5.5 s ahead, so the 5 s splash fallback fires before the screen
     * is drawn.
     */
    @Test public void start() throws Exception {
        // Prints the app's log to standard output as it is written.
        ShadowLog.stream = System.out;
        ActivityController<DanceActivity> controller =
                Robolectric.buildActivity(DanceActivity.class).create().start().resume().visible();
        Thread.sleep(5500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));

        View screen = controller.get().getWindow().getDecorView();
        // The decor view must already be laid out, since a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Fails if the target folder does not exist, which Maven creates when it builds.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }
}
