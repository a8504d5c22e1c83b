/*
 * Drives the public sites screen end to end under Robolectric against a live local HTTP server.
 * serve starts a SiteDirectory on a free port with the given entries and writes its URL into the
 * app's preferences, so it must run before openPublicSites launches WWClientController and picks
 * the drawer entry. Rows are read by binding every adapter position. Waiting rests on the
 * fragment's private loading flag, read by reflection, together with the loader manager. Every
 * server started goes into directories and is stopped after each test, including one replaced when
 * a test calls serve again.
 */
package de.zensania.wwclient.sitelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.zensania.wwclient.R;
import de.zensania.wwclient.WWClientTestCase;
import de.zensania.wwclient.dao.SavedDao;
import de.zensania.wwclient.dao.SiteStore;
import de.zensania.wwclient.main.WWClientController;
import de.zensania.wwclient.model.Site;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.SiteDirectory;

/** The drawer's public sites screen against the directory stand-in with stubs/data/directory.json. */
public class PublicSitesTest extends WWClientTestCase {

    private final List<SiteDirectory> directories = new ArrayList<>();
    private WWClientController activity;
    private ListView list;

    @After
    public void stopDirectories() {
        directories.forEach(SiteDirectory::stop);
    }

    /** The entries of stubs/data/directory.json (SITID 101..107, newest first). */
    private static JSONArray entries() throws Exception {
        // Paths.get with a relative path resolves against the working directory, so the tests need
        // to run from the folder that holds stubs/data.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/directory.json")), "UTF-8"))
                .getJSONArray("sites");
    }

    /** Starts a directory stand-in serving these entries and points the app's setting at it. */
    private void serve(JSONArray sites) throws Exception {
        SiteDirectory directory = new SiteDirectory(new JSONObject().put("sites", sites));
        directories.add(directory);
        RuntimeEnvironment.getApplication().getSharedPreferences("WWCLIENT_PREFS_FILE", Context.MODE_PRIVATE)
                .edit().putString("sitelist_url", directory.start(0)).commit();
    }

    /** Starts the app as the launcher does and picks the drawer's public sites entry. */
    private void openPublicSites() {
        activity = Robolectric.buildActivity(WWClientController.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu()
                .performIdentifierAction(R.id.drawer_nav_publicsites, 0);
        // The list fragment may only be attached later on the main looper, so the lookup is polled
        // rather than done once.
        waitUntil("the public sites list", () -> activity.findViewById(R.id.list_container) != null);
        list = (ListView) activity.findViewById(R.id.list_container);
        assertEquals("Public sites", ((TextView) activity.findViewById(R.id.toolbarTitleText)).getText().toString());
    }

    /** "title: description" of every row, as the adapter binds it. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // With no view to recycle, the adapter binds every position, including rows ListView
            // has not laid out, which getChildAt would not reach.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.site_textview_title)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.site_textview_desc)).getText());
        }
        return rows;
    }

    /** Whether the fragment waits for a page it asked for (its guard against double requests). */
    private boolean loading() {
        try {
            Field loading = SiteListFragment.class.getDeclaredField("loading");
            loading.setAccessible(true);
            return loading.getBoolean(activity.getSupportFragmentManager().findFragmentById(R.id.main_content));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the page asked for has come and the list has reloaded if it changed anything. */
    private void waitForPage() {
        // loading alone clears when the answer arrives, but a page that stored something then runs
        // a loader to reload the list, so both must be quiet.
        waitUntil("the page", () -> !loading() && !activity.getSupportLoaderManager().hasRunningLoaders());
    }

    @Test
    public void openingClearsFetchesFirstPageAndListsNewestFirst() throws Exception {
        // This saved row exists before the screen opens, and the expected rows leave it out, which
        // shows that opening clears the saved table.
        ContentValues stale = new ContentValues();
        stale.put("SAVONLINE_ID", 999);
        stale.put("SAVTITLE", "Stale");
        stale.put("SAVURL", "https://stale.example");
        stale.put("SAVUPDDAT", 2000000000);
        new SavedDao().save(RuntimeEnvironment.getApplication(), stale);
        // Served oldest first here, so the list's own order shows.
        JSONArray sites = entries();
        // Reversed, the first page of five carries the file's indexes 6 down to 2, and the
        // expected rows show them back in order 2 to 6, newest first.
        JSONArray oldestFirst = new JSONArray();
        for (int i = sites.length() - 1; i >= 0; i--) {
            oldestFirst.put(sites.get(i));
        }
        serve(oldestFirst);

        openPublicSites();

        // Task by task: while the spinner turns, one idle() of the looper can pass the next page too.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        // Stops at the first moment the list has rows, so only the first page is asserted.
        // Sleeping while the looper is idle lets the background fetch post its result, and the
        // ten-second limit keeps a failure from hanging the test.
        while (list.getCount() == 0 && System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
        // Five rows, one page: the page at offset 5, which here holds the two newest entries, has
        // not been added yet.
        assertEquals(Arrays.asList("Kitchen Notes: Everyday recipes", "Town Crier: Local news",
                "Garden Log: Vegetables, herbs and compost", "Bike Commuter: Riding to work all year",
                "Photo a Day: One picture every day"), rows());
    }

    @Test
    public void scrollingPagesKnownPageChangesNothingSwipeRefreshStartsOver() throws Exception {
        JSONArray sites = entries();
        serve(sites);
        openPublicSites();
        // The first five rows leave the list near its end, so the page at offset 5 follows.
        waitUntil("the second page", () -> list.getCount() == 7);
        waitForPage();
        assertEquals("Photo a Day: One picture every day", rows().get(6));

        // The directory gains an old entry before 107 and renames 107: its page at offset 7 is 107 alone.
        JSONArray grown = new JSONArray();
        for (int i = 0; i < 6; i++) {
            grown.put(sites.get(i));
        }
        grown.put(new JSONObject().put("SITID", 108).put("SITTITLE", "Late Entry").put("SITDESC", "Listed late")
                .put("SITURL", "https://late-entry.example").put("SITUPDDAT", 1700000000).put("SITVALIDDAT", 1893456000));
        grown.put(sites.getJSONObject(6).put("SITTITLE", "Photo a Week"));
        // The list holds seven rows, so the scroll asks for offset 7, which in grown is only the
        // renamed 107. saveSites keeps known entries as stored and reports nothing new, so the
        // rows must not change.
        serve(grown);
        List<String> before = rows();
        // loading() is read right after this call, so the request has to start within the scroll
        // itself.
        list.scrollListBy(100);
        assertTrue("scrolling asks for the page at the list's count", loading());
        list.scrollListBy(-100);
        waitForPage();
        assertEquals(before, rows());

        // Pulling the list down clears it and fetches from the start.
        long t = SystemClock.uptimeMillis();
        View swipe = activity.findViewById(R.id.swipe_container);
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 80, 0));
        // The move to y=80 starts the drag and this one pulls 550 pixels below the touch point,
        // enough for ACTION_UP to leave the layout refreshing.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 600, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 600, 0));
        // Robolectric does not draw, so the end of the spinner's animation (which calls onRefresh)
        // is delivered here; the pull brought the spinner to the front.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        // onAnimationEnd is protected in View, so it is reached by reflection.
        animationEnd.setAccessible(true);
        animationEnd.invoke(((ViewGroup) swipe).getChildAt(1));
        // Eight rows, all of grown: the refresh cleared what was saved, so the renamed 107 is
        // stored afresh and 108 counts as new.
        waitUntil("the refreshed list", () -> list.getCount() == 8);
        List<String> after = rows();
        assertEquals("Photo a Week: One picture every day", after.get(6));
        // 108 sorts last, after 107, because its update time is the oldest.
        assertEquals("Late Entry: Listed late", after.get(7));
    }

    @Test
    public void addStoresSiteAndRemoveAsksThenDeletesIt() throws Exception {
        JSONArray sites = entries();
        sites.getJSONObject(0).put("SITURL", " 127.0.0.1:8081/");
        serve(sites);
        openPublicSites();
        waitUntil("the list", () -> list.getCount() == 7 && list.getChildCount() > 1);
        SiteStore store = new SiteStore();

        list.getChildAt(0).findViewById(R.id.add_button).performClick();
        Site site = store.findByUrl(activity, "http://127.0.0.1:8081");
        assertTrue(site.id > 0);
        assertEquals("WWClient local test site", site.title);
        waitUntil("remove on the added row", () ->
                list.getChildAt(0).findViewById(R.id.remove_button).getVisibility() == View.VISIBLE
                && list.getChildAt(0).findViewById(R.id.add_button).getVisibility() == View.GONE);
        // The next row still offers add, so only the added row switched buttons.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.add_button).getVisibility());

        list.getChildAt(0).findViewById(R.id.remove_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Read while the dialog is still open: the same id shows that the remove click alone
        // deleted nothing.
        assertEquals("kept until confirmed", site.id, store.findByUrl(activity, "http://127.0.0.1:8081").id);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("add on the row again", () ->
                list.getChildAt(0).findViewById(R.id.add_button).getVisibility() == View.VISIBLE);
        // When nothing is stored under the URL, findByUrl answers a site whose url is null rather
        // than null itself.
        assertNull(store.findByUrl(activity, "http://127.0.0.1:8081").url);
        assertEquals("DEMO, DELETE ME", store.findByUrl(activity, "https://www.demo-site.example").title);

        // Rows whose saved entries a refresh cleared: their buttons then do nothing.
        list.getChildAt(0).findViewById(R.id.add_button).performClick();
        waitUntil("remove on the added row", () ->
                list.getChildAt(0).findViewById(R.id.remove_button).getVisibility() == View.VISIBLE);
        // Clearing the saved table leaves row 0 showing remove and row 1 showing add, for entries
        // that are no longer saved.
        new SavedDao().clear(activity);
        list.getChildAt(0).findViewById(R.id.remove_button).performClick();
        list.getChildAt(1).findViewById(R.id.add_button).performClick();
        // Still the earlier dialog: remove on a cleared row opens no confirmation, and the add on
        // row 1 stores nothing.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertNull(store.findByUrl(activity, "https://alpine-diaries.example").url);
    }

    @Test
    public void aPageWithNothingNewStopsTheSpinner() throws Exception {
        // With no entries, the first answer is an empty SITELIST, which SiteParser refuses; the
        // spinner must stop all the same.
        serve(new JSONArray());
        openPublicSites();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        waitUntil("the spinner to stop", () -> !swipe.isRefreshing());
        assertEquals(0, list.getCount());
    }
}
