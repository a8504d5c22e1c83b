/*
 * Checks the rules behind the public sites screen directly, without a server or the UI. SiteParser
 * turns a page's JSON into stored values, SavedDao keeps one row per online id, and
 * SiteFetcher.saveSites stores a page and tells whether it held any entry not stored before.
 */
package de.zensania.wwclient.sitelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import de.zensania.wwclient.WWClientTestCase;
import de.zensania.wwclient.dao.SavedDao;
import de.zensania.wwclient.parser.SiteParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The rules the public sites screen rests on: parsing a page, storing entries, counting new ones. */
public class SiteListRulesTest extends WWClientTestCase {

    /**
     * A null onlineId leaves SAVONLINE_ID out, which gives a row that no lookup can match.
     */
    private static ContentValues saved(Object onlineId, String title) {
        ContentValues values = new ContentValues();
        if (onlineId != null) {
            values.put("SAVONLINE_ID", onlineId.toString());
        }
        values.put("SAVTITLE", title);
        return values;
    }

    private static JSONObject entry(int id, String title) throws Exception {
        return new JSONObject().put("SITID", String.valueOf(id)).put("SITTITLE", title)
                .put("SITURL", "https://site" + id + ".example").put("SITUPDDAT", "1700000000");
    }

    @Test
    public void siteParserAcceptsOnlyANonEmptyListAndRenamesSanitizedValues() throws Exception {
        SiteParser parser = new SiteParser();
        // Only a JSON object with a non-empty SITELIST array passes.
        assertFalse("failed download", parser.parse(""));
        assertFalse("not JSON", parser.parse("<html>error</html>"));
        assertFalse("no SITELIST", parser.parse("{\"SITES\":[{\"SITID\":1}]}"));
        assertFalse("past the end", parser.parse("{\"SITELIST\":[]}"));

        // Values arrive URL-encoded: %C3%A9 is é and + is a space, then the decoded <b> tags are
        // stripped, giving Café Bar. The CR LF and blank lines collapse to one newline.
        assertTrue(parser.parse("{\"SITELIST\":[{\"SITID\":7,\"SITTITLE\":\"Caf%C3%A9+%3Cb%3EBar%3C%2Fb%3E\","
                + "\"SITDESC\":\"one\\r\\n\\n\\ntwo\",\"SITURL\":\"https%3A%2F%2Fcafe.example%2F\","
                + "\"SITUPDDAT\":1719878400,\"SITVALIDDAT\":1893456000,\"SITOWNER\":\"x\"}]}"));
        ContentValues values = parser.toValues(parser.getSites().getJSONObject(0));
        // Six values: SITOWNER is dropped, the other fields move from SIT to SAV names with SITID
        // becoming SAVONLINE_ID, and numbers read back as strings.
        assertEquals(6, values.size());
        assertEquals("7", values.getAsString("SAVONLINE_ID"));
        assertEquals("Café Bar", values.getAsString("SAVTITLE"));
        assertEquals("one\ntwo", values.getAsString("SAVDESC"));
        assertEquals("https://cafe.example/", values.getAsString("SAVURL"));
        assertEquals("1719878400", values.getAsString("SAVUPDDAT"));
        assertEquals("1893456000", values.getAsString("SAVVALIDDAT"));
    }

    @Test
    public void savedDaoUpdatesTheRowOfAKnownOnlineIdAndInsertsOthers() {
        Context context = RuntimeEnvironment.getApplication();
        SavedDao dao = new SavedDao();
        long first = dao.save(context, saved(101, "Old"));
        long second = dao.save(context, saved(102, "Other"));
        assertNotEquals(first, second);
        // Saving 101 again rewrites the first row and returns its id.
        assertEquals(first, dao.save(context, saved(101, "New")));
        assertEquals("New", dao.getSaved(context, first).title);
        // saved() gave it as the string 101, and it reads back as the number.
        assertEquals(101, dao.getSaved(context, first).onlineId);
        assertEquals("Other", dao.getSaved(context, second).title);
        assertEquals(second, dao.findId(context, saved(102, null)));
        // 0 means no row has that online id.
        assertEquals(0, dao.findId(context, saved(103, null)));
        // Without an online id nothing matches: every save is a new row.
        assertNotEquals(dao.save(context, saved(null, "A")), dao.save(context, saved(null, "A")));

        dao.clear(context);
        assertEquals(0, dao.findId(context, saved(101, null)));
    }

    @Test
    public void saveSitesCountsOnlyNewEntriesAndSkipsEmptySlots() throws Exception {
        // Never set up, so no lifecycle runs; saveSites works without the activity being created.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        SiteFetcher fetcher = new SiteFetcher(activity);
        SavedDao dao = new SavedDao();
        assertTrue(fetcher.saveSites(new JSONArray().put(entry(101, "First"))));

        // As a result, a renamed entry shows its new title only after the saved table is cleared,
        // as the swipe refresh in PublicSitesTest does.
        assertFalse("only known", fetcher.saveSites(new JSONArray().put(entry(101, "Renamed"))));
        long known = dao.findId(activity, saved(101, null));
        assertEquals("known entries stay as stored", "First", dao.getSaved(activity, known).title);
        assertFalse("empty page", fetcher.saveSites(new JSONArray()));

        // Index 1 stays empty, as sanitizing leaves an entry it drops.
        assertTrue(fetcher.saveSites(new JSONArray().put(0, entry(101, "First")).put(2, entry(102, "Second"))));
        assertEquals("Second", dao.getSaved(activity, dao.findId(activity, saved(102, null))).title);
        // 101 kept its first row id, so the repeat was not inserted again.
        assertEquals(known, dao.findId(activity, saved(101, null)));
    }
}
