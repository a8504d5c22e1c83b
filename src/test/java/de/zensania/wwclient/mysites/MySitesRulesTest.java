/*
 * Checks the rules behind "My sites" by calling the classes directly rather than through an
 * activity: SiteStore's upsert, lookup and delete, CryptoHelper's round trip,
 * UrlUtils.normalizeUrl, HttpRequest.open, and the check map of SiteCursorAdapter. All stored data
 * goes through the app context from WWApp, so sites saved in one step are visible to the next.
 * Order matters inside each test: the crypto test writes the passkey into the preferences before
 * building the helper whose output it checks, and the adapter test sets checks before it toggles
 * selection mode.
 */
package de.zensania.wwclient.mysites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.CheckBox;

import de.zensania.wwclient.R;
import de.zensania.wwclient.WWClientTestCase;
import de.zensania.wwclient.dao.SiteStore;
import de.zensania.wwclient.model.Site;
import de.zensania.wwclient.network.HttpRequest;
import de.zensania.wwclient.network.UrlUtils;
import de.zensania.wwclient.utils.CryptoHelper;
import de.zensania.wwclient.utils.WWApp;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The rules under "My sites": SiteStore, CryptoHelper, UrlUtils.normalizeUrl, HttpRequest.open of the
 * connection test, the adapter's selection map.
 */
public class MySitesRulesTest extends WWClientTestCase {

    /**
     * SiteStore.save matches rows by SITURL: a second save with the same URL returns the first id
     * and changes only the columns it is given.
     */
    @Test
    public void siteStoreUpsertsByUrlDecryptsFallsBackAndKeepsIdZero() {
        Context context = WWApp.getAppContext();
        SiteStore store = new SiteStore();
        long id = addSite("http://r.example", "rita", "pw1", 0);
        long other = addSite("http://s.example", "sam", "pw", 0);
        assertNotEquals(id, other);
        // The same URL updates the row it already has.
        assertEquals(id, addSite("http://r.example", "rita", "pw2", 1));
        // A save carrying only an empty title and a null login still returns the same id, so the
        // match is on the URL alone. The password and favourite saved earlier survive it, as
        // findById shows below.
        ContentValues blank = new ContentValues();
        blank.put("SITURL", "http://r.example");
        blank.put("SITTITLE", "");
        blank.putNull("SITLOGIN");
        assertEquals(id, store.save(context, blank));

        Site site = store.findById(context, id);
        assertEquals("http://r.example", site.url);
        assertEquals("pw2", site.password);
        assertEquals(1, site.favorite);
        // findById never returns null here: an unknown id gives a Site whose id is the one asked
        // for and whose url and password are null.
        Site missing = store.findById(context, 999);
        assertEquals(999, missing.id);
        assertNull(missing.url);
        assertNull(missing.password);

        // getLogin gives "" both for the login nulled above and for a row that does not exist.
        // getDisplayTitle falls back to the URL when the stored title is empty, and gives "" for
        // an unknown id.
        assertEquals("", store.getLogin(id, context));
        assertEquals("sam", store.getLogin(other, context));
        assertEquals("", store.getLogin(999, context));
        assertEquals("http://r.example", store.getDisplayTitle(id, context));
        assertEquals("Test site", store.getDisplayTitle(other, context));
        assertEquals("", store.getDisplayTitle(999, context));

        // Id 0 matches no row, so deleting it leaves both sites in place; deleting "other" removes
        // only that row.
        store.delete(context, 0);
        assertEquals("http://s.example", store.findById(context, other).url);
        assertEquals("http://r.example", store.findById(context, id).url);
        store.delete(context, other);
        assertNull(store.findById(context, other).url);
        assertEquals("http://r.example", store.findById(context, id).url);
    }

    @Test
    public void cryptoHelperRoundTripsAndRejectsForeignCiphertext() {
        // Each CryptoHelper takes its key from "crypt_passkey" in this preferences file, so
        // "foreign" is encrypted under a key that is replaced before the next helper is built.
        // commit() is used so the write is finished before that constructor runs.
        SharedPreferences prefs = WWApp.getAppContext().getSharedPreferences("WWCLIENT_PREFS_FILE", Context.MODE_PRIVATE);
        prefs.edit().putString("crypt_passkey", "key of another install").commit();
        String foreign = new CryptoHelper().encrypt("secret");
        prefs.edit().putString("crypt_passkey", "key of this install").commit();

        CryptoHelper helper = new CryptoHelper();
        String encrypted = helper.encrypt("s\u00e4cr\u00e9t \u20ac");
        // The ciphertext is uppercase hex in whole 32-digit groups, one group for each 16-byte
        // block.
        assertTrue(encrypted, encrypted.matches("([0-9A-F]{32})+"));
        assertNotEquals(foreign, helper.encrypt("secret"));
        // Another helper with the stored key reads it back, UTF-8 intact.
        assertEquals("s\u00e4cr\u00e9t \u20ac", new CryptoHelper().decrypt(encrypted));
        // A wrong key and a ciphertext cut to 30 digits, which is not a whole block, both decrypt
        // to "" instead of throwing. A null input gives null.
        assertEquals("", helper.decrypt(foreign));
        assertEquals("", helper.decrypt(encrypted.substring(0, 30)));
        assertNull(helper.decrypt(null));
    }

    @Test
    public void normalizeUrlTrimsOneTrailingSlashAndAddsHttp() {
        assertEquals("http://example.org", UrlUtils.normalizeUrl("  example.org/ "));
        assertEquals("https://example.org/blog", UrlUtils.normalizeUrl("https://example.org/blog/"));
        assertEquals("http://example.org", UrlUtils.normalizeUrl("http://example.org"));
        assertEquals("http://example.org/", UrlUtils.normalizeUrl("example.org//"));
    }

    @Test
    public void openGivesTheRequestedConnectionOrNull() throws Exception {
        String url = startSite();
        HttpRequest request = new HttpRequest();
        // With the extension required, open still returns a connection for exactly the URL it was
        // given.
        request.setRequireExtension(true);
        // The plugin's ping goes on a connection of its own.
        assertEquals(url, request.open(url, 3000).getURL().toString());
        // A refused connection opens nothing.
        int port;
        // Binding to port 0 yields a free port. Closing the socket leaves nothing listening there,
        // so the connection is refused and open returns null rather than throwing.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        assertNull(new HttpRequest().open("http://127.0.0.1:" + port, 3000));
    }

    @Test
    public void adapterSelectionMapIsKeptPerPositionUntilSelectionEnds() {
        // The cursor holds the columns the adapter reads. Its _id values 1 to 3 differ from the
        // positions 0 to 2, which lets the check-box tag be checked against the row id.
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "SITURL", "SITTITLE", "SITFAVORITE", "SITAKTIV"});
        for (int i = 1; i <= 3; i++) {
            cursor.addRow(new Object[] {i, "http://" + i + ".example", "Site " + i, 0, 1});
        }
        List<Boolean> listModes = new ArrayList<>();
        SiteCursorAdapter adapter = new SiteCursorAdapter(WWApp.getAppContext(), cursor,
                new SiteCursorAdapter.RowActionListener() {
                    public void onRowControlClick(View sender) {
                    }

                    public void onSelectionModeChanged(boolean state) {
                        listModes.add(state);
                    }
                });

        // Checks are kept per position: 0 and 2 are checked and 0 is unchecked again. Calling
        // setSelectionMode(true) while already in selection mode keeps the map, leaving only
        // position 2 checked.
        adapter.setSelectionModeAndCheck(true, 0);
        adapter.setSelectionModeAndCheck(true, 2);
        adapter.setItemChecked(0, false);
        adapter.setSelectionMode(true);
        assertFalse(adapter.isItemChecked(0));
        assertFalse(adapter.isItemChecked(1));
        assertTrue(adapter.isItemChecked(2));
        CheckBox box = (CheckBox) adapter.getView(2, null, null).findViewById(R.id.mysitesview_element_checkbox);
        assertTrue(box.isChecked());
        assertEquals(View.VISIBLE, box.getVisibility());
        // The tag of the box at position 2 is that row's _id, 3. While selection mode is on, the
        // listener was last given false.
        assertEquals(3L, box.getTag());
        assertEquals(false, listModes.get(listModes.size() - 1));

        // Ending selection mode clears every check and hides the boxes. The listener then receives
        // true.
        adapter.setSelectionMode(false);
        assertFalse(adapter.isItemChecked(2));
        box = (CheckBox) adapter.getView(2, null, null).findViewById(R.id.mysitesview_element_checkbox);
        assertFalse(box.isChecked());
        assertEquals(View.GONE, box.getVisibility());
        assertEquals(true, listModes.get(listModes.size() - 1));
    }
}
