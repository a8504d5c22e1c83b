package de.zensania.wwclient;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;

import de.zensania.wwclient.dao.SiteStore;
import de.zensania.wwclient.database.DatabaseManager;
import de.zensania.wwclient.utils.CryptoHelper;
import de.zensania.wwclient.utils.WWApp;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.WordPressSite;

/**
 * Base of the tests: a fresh database per test, the WordPress stand-in on demand, and waiting
 * for work that the app hands to background threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WWClientTestCase {

    protected WordPressSite site = null;

    @Before
    public void resetDatabaseManager() throws Exception {
        // The manager keeps the helper of its first caller, which belongs to an earlier test's app.
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopSite() {
        if (site != null) {
            site.stop();
        }
    }

    /** Starts the WordPress stand-in with stubs/data/site.json and returns its address. */
    protected String startSite() throws Exception {
        site = WordPressSite.fromFile("stubs/data/site.json");
        return site.start(0);
    }

    /** Stores a site the way the site editor does, the password encrypted. */
    protected long addSite(String url, String login, String password, int favorite) {
        ContentValues values = new ContentValues();
        values.put("SITURL", url);
        values.put("SITTITLE", "Test site");
        values.put("SITLOGIN", login);
        values.put("SITPASSWORD", new CryptoHelper().encrypt(password));
        values.put("SITFAVORITE", favorite);
        values.put("SITAKTIV", 1);
        return new SiteStore().save(WWApp.getAppContext(), values);
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
