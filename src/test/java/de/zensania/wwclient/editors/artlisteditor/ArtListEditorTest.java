/*
 * Exercises the article list screen under Robolectric against a WordPressSite served on a local
 * port: opening and filtering the list, paging and pull-to-refresh, handing rows to the article
 * editor, reusing adapter rows, and the lifetime of the background refresh schedule. Most tests
 * open the screen through the base class helpers startSite and openListEditor, then poll with
 * waitUntil, because the list fills, re-queries and fetches thumbnails after the calls that
 * trigger them return. The private helpers list and text find the list view and read a row's text,
 * and most rows are built by calling the adapter's getView with no view to reuse.
 */
package de.zensania.wwclient.editors.artlisteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.zensania.wwclient.R;
import de.zensania.wwclient.WWClientTestCase;
import de.zensania.wwclient.dao.ArticleDao;
import de.zensania.wwclient.dao.CategoryDao;
import de.zensania.wwclient.database.ProviderContract;
import de.zensania.wwclient.editors.arteditor.ArtEditorPresenter;
import de.zensania.wwclient.utils.WWApp;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.WordPressSite;

public class ArtListEditorTest extends WWClientTestCase {

    /**
     * Finds the ListView the tests assert on by its container id; the cast fails at once if the
     * layout puts another view type there.
     */
    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.artlisteditor_list_container);
    }

    /**
     * Reads a row child's text as a String; the cast assumes the id names a TextView, which holds
     * for every id the tests pass.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void openingShowsTheUsersOwnPostsOfTheSiteNewestFirst() throws Exception {
        ArtListEditorPresenter activity = openListEditor(startSite());
        // The newest dialog right after opening is the loading dialog; once the add button shows,
        // it is expected to be closed.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Loading…", shadowOf(loading).getMessage().toString());
        // A post of the same login on another site, which the list leaves out.
        ContentValues other = new ContentValues();
        other.put("ARTSITID", siteId + 1);
        other.put("ARTAUTHOR_LOGIN", "editor");
        new ArticleDao().insertArticle(WWApp.getAppContext(), other);

        View fab = activity.findViewById(R.id.artlisteditor_list_floatingbutton);
        // The add button becomes visible only for the logged-in site, so it marks the end of
        // loading.
        waitUntil("the logged-in site", () -> fab.getVisibility() == View.VISIBLE);
        assertFalse(loading.isShowing());
        ListView list = list(activity);
        // The editor's six posts; the post list also stored post 3 of the contributor.
        waitUntil("the user's posts", () -> list.getCount() == 6);
        // The sync also stored the site's ten categories and exactly one post of the other author,
        // so the count of six comes from filtering by login, not from what was downloaded.
        assertEquals(10, new CategoryDao().getBySiteId(activity, siteId).size());
        assertEquals(1, countPosts("ARTSITID = ? and ARTAUTHOR_LOGIN = ?", String.valueOf(siteId), "contributor"));

        // Row 0 is the newest post; its title keeps non-ASCII characters and its state column
        // shows the label Published.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Local market reopens – Grüße aus der Altstadt", text(row, R.id.artlisteditor_element_title));
        assertEquals("Test site", text(row, R.id.artlisteditor_element_source));
        // Categories are compared as a set, so the order of the comma-joined names does not
        // matter.
        assertEquals(Set.of("News", "Local"), Set.of(text(row, R.id.artlisteditor_element_source_categories).split(", ")));
        assertEquals("Published", text(row, R.id.artlisteditor_value_element_state));
        assertEquals("The market is back.\nOpen Tuesday to Saturday.", text(row, R.id.artlisteditor_element_text));
        assertEquals("Erika Editor", text(row, R.id.artlisteditor_element_author_name));
        // Only the year is checked, so the assertion holds whatever locale or time zone formats
        // the date.
        assertTrue(text(row, R.id.artlisteditor_element_datetime).contains("2024"));
        // Row 0 has no featured image, so its image view is hidden rather than left empty.
        assertEquals(View.GONE, row.findViewById(R.id.artlisteditor_element_featured_image).getVisibility());
        // Titles of all six rows are collected through fresh getView calls to check the
        // newest-first order at positions 1, 2 and 5.
        String[] titles = new String[6];
        for (int i = 0; i < 6; i++) {
            titles[i] = text(list.getAdapter().getView(i, null, list), R.id.artlisteditor_element_title);
        }
        assertEquals("Draft: election coverage plan", titles[1]);
        assertEquals("Autumn in the Alps", titles[2]);
        assertEquals("Lisbon in three days", titles[5]);
        assertEquals("Draft", text(list.getAdapter().getView(1, null, list), R.id.artlisteditor_value_element_state));

        // Post 2 has a featured image: its thumbnail is downloaded into the cache and shown.
        ImageView thumbnail = (ImageView) list.getAdapter().getView(2, null, list)
                .findViewById(R.id.artlisteditor_element_featured_image);
        // The image view starts without the fetched bitmap, so the test waits for a BitmapDrawable
        // and then checks it is a decoded bitmap of the expected width.
        waitUntil("the thumbnail", () -> thumbnail.getDrawable() instanceof BitmapDrawable);
        assertEquals(8, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void tabsRequeryByStatus() throws Exception {
        ArtListEditorPresenter activity = openListEditor(startSite());
        ListView list = list(activity);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.artlisteditor_tablayout);
        waitUntil("all posts", () -> list.getCount() == 6);
        // The tab index picks both the label and the count: tab 0 shows all six posts, tab 1 the
        // one draft, tab 2 no pending post and tab 3 the five published ones.
        String[] labels = {"", "Draft", "Pending", "Published"};
        int[] counts = {6, 1, 0, 5};
        // Tabs are visited in the order 1, 2, 3 and then 0, so going back to the all tab must
        // re-query rather than keep the last filtered result; tab 0 skips the label check because
        // its states are mixed.
        for (int tab : new int[] {1, 2, 3, 0}) {
            tabs.getTabAt(tab).select();
            // The enhanced-for variable tab is effectively final in each pass, which is what lets
            // the lambda capture it.
            waitUntil(labels[tab] + " posts", () -> list.getCount() == counts[tab]);
            for (int i = 0; tab > 0 && i < counts[tab]; i++) {
                assertEquals(labels[tab], text(list.getAdapter().getView(i, null, list), R.id.artlisteditor_value_element_state));
            }
        }
    }

    @Test
    public void scrollingLoadsTheNextPageAndRefreshSyncsAgain() throws Exception {
        // Starts from the site fixture and appends ten older drafts with ids 20 to 29, so the
        // editor owns 16 posts, more than the first page holds.
        JSONObject state = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/site.json")), StandardCharsets.UTF_8));
        for (int i = 0; i < 10; i++) {
            state.getJSONArray("posts").put(new JSONObject().put("id", 20 + i).put("author", "editor")
                    .put("title", "Older " + i).put("status", "draft").put("date", 1600000000 + i));
        }
        site = WordPressSite.fromJson(state.toString());
        // The returned URL ends in the port, which is parsed again below to restart the site at
        // the same address.
        String url = site.start(0);
        ArtListEditorPresenter activity = openListEditor(url);
        ListView list = list(activity);
        waitUntil("the first page", () -> list.getCount() >= 10);
        // Selecting the last row scrolls to the end, which must load the next page until all 16
        // posts are listed.
        list.setSelection(list.getCount() - 1);
        waitUntil("the next page", () -> list.getCount() == 16);

        // With the site gone, a swipe finds it unreachable and offers the refresh button.
        site.stop();
        View refresh = activity.findViewById(R.id.artlisteditor_refresh_button);
        // The list is scrolled back to the top and the looper drained, because the swipe layout
        // starts a pull only when its list cannot scroll further up.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        View swipe = activity.findViewById(R.id.artlisteditor_swipe_container);
        long t = SystemClock.uptimeMillis();
        // A press at y 10 followed by moves in 30-pixel steps to 600 drags far past the trigger
        // distance, so the release leaves the layout refreshing.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 600; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(((SwipeRefreshLayout) swipe).isRefreshing());
        // Robolectric does not draw the spinner's move into place; its end, which starts the
        // sync, is called as drawing would.
        View spinner = ((ViewGroup) swipe).getChildAt(((ViewGroup) swipe).getChildAt(0) == list ? 1 : 0);
        Method end = spinner.getClass().getMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(spinner);
        // With the site stopped, the sync fails, and that failure must reveal the refresh button.
        waitUntil("the refresh button", () -> refresh.getVisibility() == View.VISIBLE);

        // Back again, the button syncs the first page anew into the emptied store.
        site.start(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
        // All article rows are deleted through the content provider and the list must drop to
        // empty before the click, so the later count proves the button synced again.
        activity.getContentResolver().delete(Uri.withAppendedPath(ProviderContract.contentUri, "ART"), null, null);
        waitUntil("the emptied list", () -> list.getCount() == 0);
        refresh.performClick();
        // Both must hold: at least a first page is back, and the button is hidden again after the
        // successful sync.
        waitUntil("the synced page", () -> list.getCount() >= 10 && refresh.getVisibility() == View.GONE);

        // An "off" that follows an "on" at once stops the indicator.
        activity.showRefreshing(true);
        activity.showRefreshing(false);
        // Draining the main looper runs whatever the two calls posted, so the check sees the final
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((SwipeRefreshLayout) swipe).isRefreshing());
    }

    @Test
    public void addButtonAndRowsOpenTheEditorAndASavedEditShows() throws Exception {
        ArtListEditorPresenter activity = openListEditor(startSite());
        ListView list = list(activity);
        View fab = activity.findViewById(R.id.artlisteditor_list_floatingbutton);
        waitUntil("the user's posts", () -> list.getCount() == 6 && fab.getVisibility() == View.VISIBLE);
        fab.performClick();
        // A new article is requested with the site id and no ARTID extra.
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ArtEditorPresenter.class.getName(), add.getComponent().getClassName());
        assertEquals(siteId, add.getLongExtra("SITID", 0));
        assertFalse(add.hasExtra("ARTID"));

        // The draft (post 4) opens in the editor, which publishes it.
        waitUntil("the draft's category", () -> "Local".equals(
                text(list.getAdapter().getView(1, null, list), R.id.artlisteditor_element_source_categories)));
        // The click passes the position's own item id, which the editor intent must carry as
        // ARTID.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getItemIdAtPosition(1));
        // The one-element array lets the lambda keep the intent it polls for; started activities
        // with other request codes are consumed and skipped until one with code 510 appears.
        ShadowActivity.IntentForResult[] edit = {null};
        waitUntil("the editor", () -> (edit[0] = shadowOf(activity).getNextStartedActivityForResult()) != null
                && edit[0].requestCode == 510);
        assertEquals(list.getItemIdAtPosition(1), edit[0].intent.getLongExtra("ARTID", 0));
        assertEquals(siteId, edit[0].intent.getLongExtra("SITID", 0));
        waitUntil("the closed loading dialog", () -> !ShadowDialog.getLatestDialog().isShowing());
        // The editor is built from the captured intent directly, because Robolectric does not
        // launch started activities by itself.
        ArtEditorPresenter editor = Robolectric.buildActivity(ArtEditorPresenter.class, edit[0].intent).setup().get();
        Spinner status = (Spinner) editor.findViewById(R.id.arteditor_input_post_state);
        waitUntil("the editor's site", () -> status.getAdapter() != null);
        // Spinner position 2 is the choice that later shows as Published; sending saves the post,
        // and the editor finishing marks the save as done.
        status.setSelection(2);
        ((Toolbar) editor.findViewById(R.id.arteditor_toolbar)).getMenu().performIdentifierAction(R.id.arteditor_optionsmenu_send, 0);
        waitUntil("the save", editor::isFinishing);

        // The editor's result is handed back to the list by hand, matched to the intent that
        // started it, and the list then shows row 1 as Published.
        shadowOf(activity).receiveResult(edit[0].intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        waitUntil("the published state", () -> "Published".equals(
                text(list.getAdapter().getView(1, null, list), R.id.artlisteditor_value_element_state)));

        // The contributor may not edit its published post: the tap opens nothing and the loading
        // dialog closes. Another host name keeps its session apart from the editor's.
        long contributorSite = addSite(site.getUrl().replace("127.0.0.1", "localhost"), "contributor", "secret", 0);
        Intent intent = new Intent(activity, ArtListEditorPresenter.class).putExtra(BaseColumns._ID, contributorSite);
        ArtListEditorPresenter contributor = Robolectric.buildActivity(ArtListEditorPresenter.class, intent).setup().get();
        ListView own = list(contributor);
        View ownFab = contributor.findViewById(R.id.artlisteditor_list_floatingbutton);
        // Three posts belong to the contributor; the loop below finds the first published one
        // without assuming an order.
        waitUntil("the contributor's posts", () -> own.getCount() == 3 && ownFab.getVisibility() == View.VISIBLE);
        int published = 0;
        while (!"Published".equals(text(own.getAdapter().getView(published, null, own), R.id.artlisteditor_value_element_state))) {
            published++;
        }
        own.performItemClick(own.getAdapter().getView(published, null, own), published, own.getItemIdAtPosition(published));
        // The loading dialog shows at the tap and must close again without any editor being
        // started.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitUntil("the closed loading dialog", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(contributor).getNextStartedActivityForResult());
    }

    @Test
    public void aReusedRowShowsOnlyItsOwnArticle() {
        // Tests the adapter without a site: the cursor supplies the columns the adapter reads, row
        // 1 with an author, a date and no thumbnail, and row 2 with no author, a date of 0 and a
        // thumbnail URL.
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "ARTSITID", "ARTTITLE", "ARTTEXT",
                "ARTAUTHOR_NAME", "ARTONLINE_NEUDAT", "ARTSTATUS", "ARTIMAGE_THUMBNAIL", "ARTONLINE_ID"});
        cursor.addRow(new Object[] {1, 1, "One", "", "Anna", 1500000000L, "draft", null, 1});
        cursor.addRow(new Object[] {2, 1, "Two", "", null, 0, "draft", "http://127.0.0.1:1/two.png", 2});
        ArtListAdapter adapter = new ArtListAdapter(WWApp.getAppContext(), cursor, false);
        // Row 0 hides the image view, so reusing that view for row 1 must show the image again and
        // clear the author and date left from row 0.
        View row = adapter.getView(0, null, null);
        assertEquals(View.GONE, row.findViewById(R.id.artlisteditor_element_featured_image).getVisibility());
        // getView must return the passed view itself when it reuses it.
        assertEquals(row, adapter.getView(1, row, null));
        assertEquals("", text(row, R.id.artlisteditor_element_author_name));
        assertEquals("", text(row, R.id.artlisteditor_element_datetime));
        // Its thumbnail loads into the image view, shown as in a new row.
        assertEquals(View.VISIBLE, row.findViewById(R.id.artlisteditor_element_featured_image).getVisibility());
    }

    @Test
    public void eachVisitKeepsOneRefreshScheduleAndTheEndStopsIt() throws Exception {
        // The site is registered with addSite instead of openListEditor so the activity lifecycle
        // can be driven through a controller.
        siteId = addSite(startSite(), "editor", "password", 1);
        // The pools ("pool-N") of the schedulers' threads that this test starts.
        Set<Thread> others = Thread.getAllStackTraces().keySet();
        // A thread counts as a scheduler when any stack frame belongs to
        // ScheduledThreadPoolExecutor or its inner classes; names such as pool-3-thread-1 collapse
        // to pool-3, so several threads of one pool count once.
        Supplier<Set<String>> schedules = () -> Thread.getAllStackTraces().entrySet().stream()
                .filter(thread -> !others.contains(thread.getKey()) && Arrays.stream(thread.getValue())
                        .anyMatch(frame -> frame.getClassName().startsWith(ScheduledThreadPoolExecutor.class.getName())))
                .map(thread -> thread.getKey().getName().replaceAll("-thread-.*", "")).collect(Collectors.toSet());
        Intent intent = new Intent(WWApp.getAppContext(), ArtListEditorPresenter.class).putExtra(BaseColumns._ID, siteId);
        ActivityController<ArtListEditorPresenter> controller = Robolectric.buildActivity(ArtListEditorPresenter.class, intent).setup();
        // Two pause and resume cycles must not leave extra schedules behind: afterwards exactly
        // one pool may run.
        controller.pause().resume().pause().resume();
        waitUntil("one schedule", () -> schedules.get().size() == 1);
        // Destroying the screen must end the remaining pool's threads, so the set becomes empty.
        controller.pause().stop().destroy();
        waitUntil("no schedule", () -> schedules.get().isEmpty());
    }
}
