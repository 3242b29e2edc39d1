/*
 * Runs as a JUnit test under Robolectric: a class-level setup starts the config server before the
 * test and a class-level teardown stops it afterwards. The single test waits for App's config
 * load, builds and resumes MainActivity2, drains the main looper, then reads the toolbar, list
 * rows, snackbar and floating button from the view tree and prints them. A PNG of the window is
 * written only when the Robolectric graphics mode property asks for native drawing.
 */
package com.allevia.tohfah;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import unnamed.ConfigServer;

/**
 * Starts the app the way Android would, with Robolectric as the host: the config server from
 * stubs/ answers with the config file (-Dconfig=FILE, default stubs/config.txt), Robolectric
 * creates App from the manifest, and once its config load has finished the launcher activity
 * MainActivity2 is launched and what its screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Held statically so the class-level teardown can stop the same server that the setup started.
     */
    static HttpServer configServer;

    @BeforeClass
    public static void startConfigServer() throws Exception {
        // The server has to be answering before the test polls for App's config load, or that wait
        // runs out with nothing parsed.
        configServer = ConfigServer.start(System.getProperty("config", "stubs/config.txt"));
    }

    @AfterClass
    public static void stopConfigServer() {
        // A delay of 0 stops the server at once without waiting for open exchanges to finish.
        configServer.stop(0);
    }

    @Test
    public void start() throws Exception {
        // Clears App's parsed config, then idles the main looper up to 100 times, 100 ms apart, so
        // the screen is built after the load or after about 10 s.
        Host.waitForConfig();

        MainActivity2 activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
        // Runs the work that setup posted to the main looper, so the list, snackbar and button
        // below show their settled state.
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar: \"" + toolbar.getTitle() + "\"");
        ListAdapter rows = ((ListView) activity.findViewById(R.id.lvVideo)).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each adapter item is a row map, read here by the keys First and Second.
            Map<?, ?> row = (Map<?, ?>) rows.getItem(i);
            System.out.println("Row " + i + ": " + row.get("First") + " | " + row.get("Second"));
        }
        // The snackbar text view exists only while a snackbar is attached, so the lookup can
        // return null and is then printed as (none).
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        System.out.println("Snackbar: " + (snackbar == null ? "(none)" : snackbar.getText()));
        View fab = activity.findViewById(R.id.fav);
        System.out.println("Floating button shown: " + (fab.getVisibility() == View.VISIBLE));

        // Without native graphics the draw produces no real pixels, so the screenshot is skipped.
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; createBitmap throws if either side
            // is 0.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and the target folder must already
            // exist or the stream fails to open.
            File png = new File("target/screen.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png);
        }
    }
}
