/*
 * Drives the "My sites" screens end to end under Robolectric. Each test first stores sites through
 * SiteStore or the provider, then starts WWClientController and opens SitesFragment from the
 * drawer with openMySites. It then acts on the ListView rows, the toolbar menu, or a
 * MySitesEditView started from the intent the activity sent. UI work finishes asynchronously, so
 * each action is followed by waitUntil before anything is asserted. Results are read back from the
 * list children, from the drawer's favourites submenu and from the provider's SIT rows. The fields
 * activity and list hold the current screen: openMySites sets them, and the helpers read them.
 */
package de.zensania.wwclient.mysites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import de.zensania.wwclient.R;
import de.zensania.wwclient.WWClientTestCase;
import de.zensania.wwclient.articles2.UserArticlesFragment;
import de.zensania.wwclient.dao.SiteStore;
import de.zensania.wwclient.database.ProviderContract;
import de.zensania.wwclient.main.WWClientController;
import de.zensania.wwclient.mysites.edit.MySitesEditView;
import de.zensania.wwclient.utils.CryptoHelper;
import de.zensania.wwclient.utils.WWApp;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Jobs of "My sites" (SitesFragment from the drawer) and of the site editor MySitesEditView. */
public class MySitesTest extends WWClientTestCase {

    /**
     * Set by openMySites; the list, favorites and check-box helpers all read it.
     */
    private WWClientController activity;
    /**
     * The fragment's root view. It must be fetched again whenever the fragment rebuilds its view,
     * because the old ListView is dropped.
     */
    private ListView list;

    // ---- job 1 ----
    @Test
    public void listOrdersActiveFirstByUrlAndStarFlipsFavorite() {
        // Rows are ordered active before inactive and then by URL, so Alpha (a.example) comes
        // before b.example, and the inactive "Hidden" comes last. A row with a null title shows
        // its URL.
        long hidden = site("http://0.example", "Hidden", 0, 0);
        long beta = site("http://b.example", null, 1, 0);
        site("http://a.example", "Alpha", 1, 1);
        openMySites(4);

        assertEquals("[Alpha, http://b.example, DEMO, DELETE ME, Hidden]", texts().toString());
        // drawable() compares the resource each ImageView was created from: an open eye marks an
        // active row, a crossed-out eye an inactive one, and the on or off star marks the
        // favourite flag.
        assertEquals(R.drawable.ic_visibility_black_24dp, drawable(0, R.id.mysitesview_element_aktiv));
        assertEquals(R.drawable.ic_visibility_off_black_24dp, drawable(3, R.id.mysitesview_element_aktiv));
        assertEquals(android.R.drawable.btn_star_big_on, drawable(0, R.id.mysitesview_element_favorite));
        assertEquals(android.R.drawable.btn_star_big_off, drawable(1, R.id.mysitesview_element_favorite));

        // A tap on row 1's star sets SITFAVORITE only on that site, since "hidden" stays 0. The
        // drawer's favourites gain it as well; favorites() sorts the titles, so the order does not
        // matter.
        list.getChildAt(1).findViewById(R.id.mysitesview_element_favorite).performClick();
        waitUntil("the star on", () -> drawable(1, R.id.mysitesview_element_favorite) == android.R.drawable.btn_star_big_on);
        assertEquals(1, (int) row(beta).getAsInteger("SITFAVORITE"));
        assertEquals(0, (int) row(hidden).getAsInteger("SITFAVORITE"));
        assertEquals("[Alpha, DEMO, DELETE ME, http://b.example]", favorites().toString());

        list.getChildAt(0).findViewById(R.id.mysitesview_element_favorite).performClick();
        waitUntil("the star off", () -> drawable(0, R.id.mysitesview_element_favorite) == android.R.drawable.btn_star_big_off);
        assertEquals("[DEMO, DELETE ME, http://b.example]", favorites().toString());

        // The fragment's view made again shows the same rows.
        String rows = texts().toString();
        Fragment sites = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        activity.getSupportFragmentManager().beginTransaction().detach(sites).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(sites).commitNow();
        list = (ListView) sites.getView();
        waitUntil("the rows again", () -> texts().toString().equals(rows));
    }

    // ---- job 2 ----
    @Test
    public void longPressSelectsRowsAndDeleteRemovesExactlyThose() {
        // Three active sites with distinct URLs take positions 0 to 2 as A, B, C.
        long a = site("http://a.example", "A", 1, 0);
        long b = site("http://b.example", "B", 1, 0);
        long c = site("http://c.example", "C", 1, 0);
        openMySites(4);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();

        // A long press enters selection mode with that row checked: the toolbar shows delete
        // instead of add, the back image appears, and the drawer is locked closed.
        longPress(0);
        assertTrue(menu.findItem(R.id.mysitesview_optionsmenu_delete).isVisible());
        assertFalse(menu.findItem(R.id.mysitesview_optionsmenu_add).isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbarTitleImageBack).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
        assertTrue(checkbox(0).isChecked());
        assertFalse(checkbox(1).isChecked());
        checkbox(2).performClick();
        assertTrue(checkbox(2).isChecked());

        // Delete removes exactly the checked rows, A and C, then leaves selection mode: add
        // returns and the drawer is unlocked.
        menu.performIdentifierAction(R.id.mysitesview_optionsmenu_delete, 0);
        waitUntil("two rows left", () -> list.getChildCount() == 2);
        assertEquals("[B, DEMO, DELETE ME]", texts().toString());
        assertNull(row(a));
        assertNull(row(c));
        assertEquals("http://b.example", row(b).getAsString("SITURL"));
        assertTrue(menu.findItem(R.id.mysitesview_optionsmenu_add).isVisible());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));

        // The title pane leaves selection mode.
        longPress(1);
        activity.findViewById(R.id.toolbarTitleKomplett).performClick();
        waitUntil("check boxes hidden", () -> checkbox(1).getVisibility() == View.GONE);
        assertEquals(View.GONE, activity.findViewById(R.id.toolbarTitleImageBack).getVisibility());
        assertFalse(menu.findItem(R.id.mysitesview_optionsmenu_delete).isVisible());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));

        // With the only check taken off, delete removes nothing.
        longPress(0);
        checkbox(0).performClick();
        menu.performIdentifierAction(R.id.mysitesview_optionsmenu_delete, 0);
        waitUntil("check boxes hidden", () -> checkbox(0).getVisibility() == View.GONE);
        assertEquals("[B, DEMO, DELETE ME]", texts().toString());

        // The back key, taken by the list, leaves selection mode as the title pane does.
        longPress(0);
        // The list must hold focus so the back key reaches it. While in selection mode the key is
        // consumed: dispatchKeyEvent returns true, the checks are cleared and the activity keeps
        // running.
        list.requestFocus();
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(((SiteCursorAdapter) list.getAdapter()).isItemChecked(0));
        waitUntil("check boxes hidden", () -> checkbox(0).getVisibility() == View.GONE);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
        assertFalse(activity.isFinishing());
        // Outside selection mode back reaches the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    // ---- job 3 ----
    @Test
    public void addItemAndRowTapOpenEditorEmptyOrFilled() {
        // The password is stored encrypted. The editor must show it decrypted, with its non-ASCII
        // letter intact.
        long id = addSite("http://a.example", "al", "s3cr\u00e9t", 0);
        openMySites(2);

        // The add item starts an editor with no extras, so every field is empty.
        MySitesEditView empty = editor(R.id.mysitesview_optionsmenu_add);
        assertEquals("", field(empty, R.id.mysiteedit_mask_input_url));
        assertEquals("", field(empty, R.id.mysiteedit_mask_input_password));

        // The row id passed to performItemClick reaches the editor. The editor fills its form
        // asynchronously, hence the wait before reading the fields.
        list.performItemClick(list.getChildAt(0), 0, id);
        MySitesEditView filled = editor(0);
        waitUntil("the form filled", () -> field(filled, R.id.mysiteedit_mask_input_url).length() > 0);
        assertEquals("http://a.example", field(filled, R.id.mysiteedit_mask_input_url));
        assertEquals("Test site", field(filled, R.id.mysiteedit_mask_input_title));
        assertEquals("al", field(filled, R.id.mysiteedit_mask_input_login));
        assertEquals("s3cr\u00e9t", field(filled, R.id.mysiteedit_mask_input_password));
    }

    // ---- job 4 ----
    @Test
    public void connectionTestPrefixesSchemeAndTakesResolvedAddress() throws Exception {
        String url = startSite();
        openMySites(1);
        MySitesEditView editor = editor(R.id.mysitesview_optionsmenu_add);

        String status = runConnectionTest(editor, url.substring("http://".length()));
        assertEquals(editor.getString(R.string.mysiteedit_mask_network_extension_ok), status);
        assertEquals(url, field(editor, R.id.mysiteedit_mask_input_url));
        // After a test the save stores without asking, with the resolved address.
        save(editor);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(editor.isFinishing());
        assertEquals(url, new SiteStore().findByUrl(editor, url).url);
    }

    /**
     * The server answers every path with status 200 and one byte: 'x' under /page and '0'
     * elsewhere. Neither is the extension's answer, so both addresses report a missing extension.
     * Port 0 lets the system choose a free port.
     */
    @Test
    public void connectionTestReportsMissingExtensionOfflineAndBadAddress() throws Exception {
        HttpServer noPlugin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noPlugin.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write(exchange.getRequestURI().getPath().startsWith("/page") ? 'x' : '0');
            exchange.close();
        });
        noPlugin.start();
        String address = "http://127.0.0.1:" + noPlugin.getAddress().getPort();
        openMySites(1);
        MySitesEditView editor = editor(R.id.mysitesview_optionsmenu_add);
        try {
            assertEquals(editor.getString(R.string.mysiteedit_mask_network_extension_error),
                    runConnectionTest(editor, address));
            // A site that answers every address with a page of its own.
            assertEquals(editor.getString(R.string.mysiteedit_mask_network_extension_error),
                    runConnectionTest(editor, address + "/page"));
        } finally {
            noPlugin.stop(0);
        }
        assertEquals(editor.getString(R.string.mysiteedit_mask_network_url_syntax_error),
                runConnectionTest(editor, address.substring("http://".length())));
        assertEquals(editor.getString(R.string.mysiteedit_mask_network_url_syntax_error),
                runConnectionTest(editor, ""));

        ConnectivityManager manager = (ConnectivityManager) WWApp.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the test stops at the network check and leaves the typed address
        // unchanged in the field.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(editor.getString(R.string.mysiteedit_mask_network_state_error),
                runConnectionTest(editor, address));
        assertEquals(address, field(editor, R.id.mysiteedit_mask_input_url));
    }

    // ---- job 5 ----
    @Test
    public void saveAsksWithoutTestStoresEncryptedAndBackPaneLeaves() {
        // One site already exists, so the new one makes a second row. Tapping the active toggle
        // once turns the new site inactive, and SITAKTIV is stored as "0".
        long id = addSite("http://e.example", "ed", "old", 0);
        openMySites(2);
        MySitesEditView editor = editor(R.id.mysitesview_optionsmenu_add);
        type(editor, "http://n.example", "New", "nina", "pa55");
        editor.findViewById(R.id.mysiteedit_mask_toggle_aktiv).performClick();
        // Saving without a prior connection test opens a dialog, and the editor stays open until
        // its positive button is pressed.
        save(editor);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(editor.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the editor closed", editor::isFinishing);
        ContentValues stored = row(new SiteStore().findByUrl(editor, "http://n.example").id);
        assertEquals("New", stored.getAsString("SITTITLE"));
        assertEquals("nina", stored.getAsString("SITLOGIN"));
        // The stored password is not the typed text but decrypts back to it; the new site is
        // stored as a favourite.
        assertNotEquals("pa55", stored.getAsString("SITPASSWORD"));
        assertEquals("pa55", new CryptoHelper().decrypt(stored.getAsString("SITPASSWORD")));
        assertEquals("1", stored.getAsString("SITFAVORITE"));
        assertEquals("0", stored.getAsString("SITAKTIV"));

        // Editing updates the row; a blank password leaves the stored one, the favourite stays.
        list.performItemClick(list.getChildAt(0), 0, id);
        MySitesEditView edit = editor(0);
        waitUntil("the form filled", () -> field(edit, R.id.mysiteedit_mask_input_password).equals("old"));
        // A password of one space counts as blank, so the stored one is kept. The favourite stays
        // at the 0 this site was created with.
        type(edit, "http://e.example/blog", "Renamed", "ed", " ");
        save(edit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the editor closed", edit::isFinishing);
        stored = row(id);
        assertEquals("http://e.example/blog", stored.getAsString("SITURL"));
        assertEquals("Renamed", stored.getAsString("SITTITLE"));
        assertEquals("old", new CryptoHelper().decrypt(stored.getAsString("SITPASSWORD")));
        assertEquals("0", stored.getAsString("SITFAVORITE"));
        // The row count does not change, so editing updated the row instead of inserting another.
        assertEquals(3, count());

        // The back pane leaves without saving.
        list.performItemClick(list.getChildAt(0), 0, id);
        MySitesEditView back = editor(0);
        waitUntil("the form filled", () -> field(back, R.id.mysiteedit_mask_input_url).length() > 0);
        type(back, "http://x.example", "Gone", "x", "x");
        // The title pane closes the editor without saving, so the typed values never reach the
        // row.
        back.findViewById(R.id.mysiteedit_mask_toolbarTitleKomplett).performClick();
        assertTrue(back.isFinishing());
        assertEquals("Renamed", row(id).getAsString("SITTITLE"));
    }

    // ---- helpers ----

    /** Starts the app, opens the drawer and chooses "My sites", then waits for the rows. */
    private void openMySites(int rows) {
        // setup() runs the activity through to resumed. The test then waits for the all-posts
        // fragment, the first screen, before it opens the drawer.
        activity = Robolectric.buildActivity(WWClientController.class).setup().get();
        waitUntil("the all-posts list", () -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_content) instanceof UserArticlesFragment);
        tapMenuImage();
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu()
                .performIdentifierAction(R.id.drawer_nav_mysites, 0);
        settleDrawer();
        waitUntil("the sites list", () -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_content) instanceof SitesFragment);
        // SitesFragment's view is the ListView itself, and its children appear only once the
        // cursor has loaded.
        list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.main_content).getView();
        waitUntil(rows + " rows", () -> list.getChildCount() == rows);
    }

    /** Taps the menu image, which opens or closes the drawer, and lets the drawer slide. */
    private void tapMenuImage() {
        // Only a down event is sent to the menu image; that is enough to toggle the drawer.
        activity.findViewById(R.id.toolbarTitleImageMenu)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        settleDrawer();
    }

    /** The drawer moves only while drawn: draw frames until it rests. */
    private void settleDrawer() {
        View drawer = activity.findViewById(R.id.drawer_layout);
        // Fifty frames of 16 ms move the paused main looper about 800 ms forward, long enough for
        // the drawer's slide to end.
        for (int frame = 0; frame < 50; frame++) {
            activity.getWindow().getDecorView().draw(new Canvas());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** The drawer's favourites, as the user sees them on opening it. */
    private List<String> favorites() {
        // Opens the drawer, reads the favourite submenu titles, then closes it again so the list
        // is back in front for the next steps.
        tapMenuImage();
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu()
                .findItem(R.id.navigation_drawer_menu_favorite).getSubMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        Collections.sort(titles);
        tapMenuImage();
        return titles;
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.mysitesview_element_text)).getText().toString());
        }
        return texts;
    }

    private int drawable(int position, int viewId) {
        ImageView view = (ImageView) list.getChildAt(position).findViewById(viewId);
        // Gives the resource id the drawable was created from, so that icons can be compared as
        // ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private CheckBox checkbox(int position) {
        return (CheckBox) list.getChildAt(position).findViewById(R.id.mysitesview_element_checkbox);
    }

    private void longPress(int position) {
        // Calls the long-click listener directly with id 0, then waits until the boxes are shown.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, 0);
        waitUntil("check boxes shown", () -> checkbox(position).getVisibility() == View.VISIBLE);
    }

    /** Chooses the toolbar item (0: none) and starts the editor the app asked for. */
    private MySitesEditView editor(int menuItem) {
        // With 0 the caller has already started the editor with a row tap. getNextStartedActivity
        // takes that intent from the queue, so each started editor can be read only once.
        if (menuItem != 0) {
            ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(menuItem, 0);
        }
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MySitesEditView.class.getName(), intent.getComponent().getClassName());
        // The editor is built with the intent the app sent, so any extras it carried reach the
        // editor.
        return Robolectric.buildActivity(MySitesEditView.class, intent).setup().get();
    }

    private static String field(Activity editor, int id) {
        return ((EditText) editor.findViewById(id)).getText().toString();
    }

    private static void type(Activity editor, String url, String title, String login, String password) {
        ((EditText) editor.findViewById(R.id.mysiteedit_mask_input_url)).setText(url);
        ((EditText) editor.findViewById(R.id.mysiteedit_mask_input_title)).setText(title);
        ((EditText) editor.findViewById(R.id.mysiteedit_mask_input_login)).setText(login);
        ((EditText) editor.findViewById(R.id.mysiteedit_mask_input_password)).setText(password);
    }

    private static void save(Activity editor) {
        ((Toolbar) editor.findViewById(R.id.mysiteedit_mask_toolbar)).getMenu()
                .performIdentifierAction(R.id.mysiteeditview_optionsmenu_save, 0);
    }

    /** Types the address, taps the test button and returns the status text once the test ended. */
    private static String runConnectionTest(Activity editor, String address) {
        ((EditText) editor.findViewById(R.id.mysiteedit_mask_input_url)).setText(address);
        // The test runs in the background; the status image disappears only once it ends, so the
        // text is read after that.
        editor.findViewById(R.id.mysiteedit_mask_button_test).performClick();
        View progress = editor.findViewById(R.id.mysiteedit_mask_status_image);
        waitUntil("the connection test", () -> progress.getVisibility() == View.GONE);
        return ((TextView) editor.findViewById(R.id.mysiteedit_mask_status_text)).getText().toString();
    }

    /**
     * Stores a site with no login or password and returns its row id.
     */
    private static long site(String url, String title, int active, int favorite) {
        ContentValues values = new ContentValues();
        values.put("SITURL", url);
        values.put("SITTITLE", title);
        values.put("SITAKTIV", active);
        values.put("SITFAVORITE", favorite);
        return new SiteStore().save(WWApp.getAppContext(), values);
    }

    /** The stored SIT row as the provider gives it, or null. */
    private static ContentValues row(long id) {
        // Queries "SIT/<id>" through the provider and returns null when no row matches.
        // Try-with-resources closes the cursor on every path.
        try (Cursor c = WWApp.getAppContext().getContentResolver().query(
                Uri.withAppendedPath(ProviderContract.contentUri, "SIT/" + id), null, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, values);
            return values;
        }
    }

    /**
     * Counts every SIT row the provider returns.
     */
    private static int count() {
        try (Cursor c = WWApp.getAppContext().getContentResolver().query(
                Uri.withAppendedPath(ProviderContract.contentUri, "SIT"), null, null, null, null)) {
            return c.getCount();
        }
    }
}
