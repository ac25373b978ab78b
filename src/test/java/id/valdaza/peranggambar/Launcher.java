/*
 * Waits until every visible grid cell shows a thumbnail drawn by Picasso, then prints each loaded
 * image's id and thumbnail URL. It lets the main looper run for one more second, draws the
 * window's decor view into an ARGB bitmap and writes it out as a PNG at full quality. Native
 * graphics mode makes that drawing produce real pixels.
 */
package id.valdaza.peranggambar;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import id.valdaza.peranggambar.data.Image;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android's launcher does, with Robolectric as the host, against the image server
 * that the README starts; not part of the test run. Prints the images in the grid and saves the
 * screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.gridView);
        ServerTest.await(() -> grid.getChildCount() > 0 && thumbnailsShown(grid));
        for (Image image : activity.getAdapter().getData()) {
            // MEDIA_ENDPOINT is a top-level Kotlin value, so Java reads it through the generated
            // ConstantsKt getter.
            System.out.println(image.getId() + " " + ConstantsKt.getMEDIA_ENDPOINT() + image.getThumbnail());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist, or opening this stream throws.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static boolean thumbnailsShown(GridView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Compares each drawable's simple class name with PicassoDrawable, and the first cell
            // whose drawable has any other class makes the check false.
            if (!((ImageView) grid.getChildAt(i)).getDrawable().getClass().getSimpleName().equals("PicassoDrawable")) {
                return false;
            }
        }
        return true;
    }
}
