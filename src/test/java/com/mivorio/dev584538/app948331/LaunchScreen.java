/*
 * Opens one activity, chosen by the "screen" system property, under Robolectric with native
 * graphics at a 360x640 dp xhdpi configuration, which is 720x1280 pixels at xhdpi's density of 2.
 * Host then starts any services the screen asked for and idles the main looper until contentShown
 * finds content. The laid-out decor view is then drawn into a bitmap and written as a PNG.
 * AudioCacheService is created before the activity when that screen needs it.
 */
package com.mivorio.dev584538.app948331;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts one launcher screen in Robolectric, the host, and writes target/screenshot-SCREEN.png:
 * mvn -B test -Dtest=LaunchScreen -Dscreen=Gallery197360 (or Audio507825). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchScreen {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Gallery197360");
        Host host = new Host();
        if (screen.equals("Audio507825")) {
            // Creating the service first registers its binder for bindService, so the binding made
            // while setup runs the activity's lifecycle gets a connection.
            host.service(AudioCacheService.class); // the screen binds it
        }
        // An unknown name fails with ClassNotFoundException, and a class that is not an Activity
        // fails in asSubclass.
        Class<? extends Activity> cls = Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        View decor = activity.getWindow().getDecorView();
        host.runUntil(() -> {
            // runUntil only idles the main looper, so each poll also advances its clock by 50 ms
            // to run delayed posts; the whole wait is capped at 20 s of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return contentShown(decor);
        });
        // Setup has already measured and laid out the decor, so its width and height are the
        // configured screen size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/screenshot-" + screen + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
        System.out.println("screenshot -> " + out.getAbsolutePath());
    }

    /** No list or grid is empty, and every thumbnail has its photo. */
    private static boolean contentShown(View view) {
        // Checked first, because a thumbnail would otherwise fall through as a plain view; any
        // view with this id is cast to ImageView.
        if (view.getId() == R.id.thumbnail) {
            return ((ImageView) view).getDrawable() != null;
        }
        // An AdapterView only needs a non-empty adapter: its children are not searched.
        if (view instanceof AdapterView) {
            return ((AdapterView<?>) view).getCount() > 0;
        }
        // A RecyclerView with no children has laid out nothing yet; a non-empty one falls through
        // so its item views are searched for thumbnails.
        if (view instanceof RecyclerView && ((RecyclerView) view).getChildCount() == 0) {
            return false;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (!contentShown(((ViewGroup) view).getChildAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }
}
