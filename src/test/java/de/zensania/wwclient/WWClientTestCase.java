/*
 * Gives each test a fresh database manager and helpers to add sites, start the app, count stored
 * posts and open the list editor. It also offers a polling wait that runs the main looper, so work
 * posted from background threads reaches the UI. After each test it stops the WordPress server
 * held in site and waits for app threads to finish, so no write lands in the next test's database.
 */
package de.zensania.wwclient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.BaseColumns;

import de.zensania.wwclient.dao.SiteStore;
import de.zensania.wwclient.database.DatabaseManager;
import de.zensania.wwclient.database.ProviderContract;
import de.zensania.wwclient.editors.artlisteditor.ArtListEditorPresenter;
import de.zensania.wwclient.main.WWClientController;
import de.zensania.wwclient.utils.CryptoHelper;
import de.zensania.wwclient.utils.WWApp;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

import stubs.WordPressSite;

/**
 * Base of the tests: a fresh database per test, the WordPress stand-in on demand, and waiting
 * for work that the app hands to background threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WWClientTestCase {

    protected WordPressSite site = null;
    /**
     * Row id of the site that openListEditor stored; it stays 0 until then.
     */
    protected long siteId = 0;

    @Before
    public void resetDatabaseManager() throws Exception {
        // The manager keeps the helper of its first caller, which belongs to an earlier test's app.
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        // Reflection nulls the private static field, so the next caller builds a new manager for
        // this test's app.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopSite() throws InterruptedException {
        if (site != null) {
            site.stop();
        }
        // Work the app left running on its own threads (syncs, page loads) would otherwise reach
        // the next test's database: wait until no thread runs app code, five seconds at most.
        long end = System.currentTimeMillis() + 5000;
        // After five seconds the wait gives up quietly instead of failing the test.
        while (appCodeRunning() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    private static boolean appCodeRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                // The current thread is skipped because the tests themselves live in this package;
                // any other thread with even one frame from the package counts.
                if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("de.zensania.wwclient.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Starts the WordPress stand-in with stubs/data/site.json and returns its address. */
    protected String startSite() throws Exception {
        site = WordPressSite.fromFile("stubs/data/site.json");
        // start(0) returns the address that tests then store as a site URL.
        return site.start(0);
    }

    /** Stores a site the way the site editor does, the password encrypted. */
    protected long addSite(String url, String login, String password, int favorite) {
        ContentValues values = new ContentValues();
        values.put("SITURL", url);
        values.put("SITTITLE", "Test site");
        values.put("SITLOGIN", login);
        values.put("SITPASSWORD", new CryptoHelper().encrypt(password));
        // Sites stored with 1 appear among the drawer's favourites and those with 0 do not, as
        // PostScreensTest checks.
        values.put("SITFAVORITE", favorite);
        values.put("SITAKTIV", 1);
        return new SiteStore().save(WWApp.getAppContext(), values);
    }

    /** Starts the app as the launcher does: its onCreate sets the cookie handler logins ride on. */
    protected static void startApp() {
        Robolectric.buildActivity(WWClientController.class).setup();
    }

    /** The number of stored posts that match the selection. */
    protected static int countPosts(String selection, String... args) {
        Uri uri = Uri.withAppendedPath(ProviderContract.contentUri, "ART");
        // try-with-resources closes the cursor, so counting leaves none open; a null selection
        // counts every post.
        try (Cursor cursor = WWApp.getAppContext().getContentResolver().query(uri, null, selection, args, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Adds the site as editor/password favourite, starts the app and opens the site's list editor
     * with the intent the post list's edit item builds. First the all-posts list stores the site's
     * five newest published posts; waiting for them keeps its inserts and the list's apart.
     */
    protected ArtListEditorPresenter openListEditor(String url) {
        siteId = addSite(url, "editor", "password", 1);
        startApp();
        // Polls the table through the provider until the list's five inserts are all in.
        waitUntil("the post list's sync", () -> countPosts("ARTSITID = ?", String.valueOf(siteId)) == 5);
        Intent intent = new Intent(WWApp.getAppContext(), ArtListEditorPresenter.class);
        // BaseColumns._ID is the string _id, the same key the post list's edit intent carries, as
        // PostScreensTest asserts.
        return Robolectric.buildActivity(ArtListEditorPresenter.class, intent.putExtra(BaseColumns._ID, siteId)).setup().get();
    }

    /** Fails while a cursor that code of the class opened is open or was left to the collector. */
    protected static void assertCursorsClosed(Class<?> owner) {
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            for (StackTraceElement frame : open.getStackTrace()) {
                // A leak is flagged only when the message names a Cursor and a frame of the
                // opening stack belongs to exactly the owner class, not to its inner classes.
                assertFalse(open.getMessage() + " at " + frame,
                        open.getMessage().contains("Cursor") && frame.getClassName().equals(owner.getName()));
            }
        }
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before the deadline, so one that already holds passes without
        // running the looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Running the main looper lets work posted from the app's threads take effect between
            // checks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Wrapped because waitUntil declares no checked exceptions.
                throw new RuntimeException(e);
            }
        }
    }
}
