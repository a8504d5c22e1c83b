/*
 * Starts two local server processes from stubs, each given a class name and a data file, and reads
 * the address each prints first. It then runs its own launch method through JUnitCore, so
 * Robolectric hosts the app. launch stores the directory address in the app's preferences, starts
 * the main activity and lets background work settle. It then saves a PNG of the window and prints
 * the visible texts.
 */
package de.zensania.wwclient.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.zensania.wwclient.main.WWClientController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, as the launcher does, with both stand-in servers running
 * as processes on this machine: writes a picture of the window to target/screen.png and prints the
 * texts on screen. A launcher, not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) throws Exception {
        Process site = startStandIn("stubs.WordPressSite", "stubs/data/site.json", "8081");
        // The directory's address is read from its output, not fixed, and the system property
        // carries it into the run that JUnitCore starts.
        Process directory = startStandIn("stubs.SiteDirectory", "stubs/data/directory.json", "0");
        try {
            System.setProperty("wwclient.sitelist_url", readUrl(directory));
            System.out.println("WordPress stand-in: " + readUrl(site));
            System.out.println("Directory stand-in: " + System.getProperty("wwclient.sitelist_url"));
            // The returned Result is ignored, so a failing launch does not change the exit code.
            JUnitCore.runClasses(StartApp.class);
        } finally {
            site.destroy();
            directory.destroy();
        }
        // System.exit ends the JVM even if threads the app started are still running.
        System.exit(0);
    }

    private static Process startStandIn(String mainClass, String dataFile, String port) throws Exception {
        // The child uses the same java binary and classpath as this process; its stderr shows
        // here, while stdout stays piped for readUrl.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Like a real web server, the stand-in drops a connection that sends no request (see README).
        return new ProcessBuilder(java, "-Dsun.net.httpserver.maxReqTime=1", "-cp", System.getProperty("java.class.path"),
                mainClass, dataFile, port)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    private static String readUrl(Process process) throws Exception {
        // Blocks until the process prints its first line.
        return new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
    }

    @Test
    public void launch() throws Exception {
        ActivityController<WWClientController> controller = Robolectric.buildActivity(WWClientController.class);
        // Written before setup(), so the address is already stored when the activity is created.
        controller.get().getSharedPreferences("WWCLIENT_PREFS_FILE", Context.MODE_PRIVATE).edit()
                .putString("sitelist_url", System.getProperty("wwclient.sitelist_url")).commit();
        controller.setup();

        // Let the start-up work on background threads settle.
        for (int i = 0; i < 100; i++) {
            // Each of the 100 rounds runs queued main-thread work, then sleeps 20 ms for
            // background threads: about two seconds in all.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        View window = controller.get().getWindow().getDecorView();
        // The decor view must already be laid out by setup(), since createBitmap throws for a zero
        // width or height.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target folder must exist or the
        // stream fails to open.
        File file = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getPath());
        printTexts(window);
    }

    private static void printTexts(View view) {
        // Walks the tree depth first and prints only shown text views that have a width and
        // non-empty text.
        if (view instanceof TextView && view.isShown() && view.getWidth() > 0 && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
