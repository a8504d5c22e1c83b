/*
 * Checks the storage layer against a real SQLite file and the app's content provider. The tests
 * cover DatabaseHelper upgrading a version 5 database and creating a new one, the provider's
 * table, item and ART_SIT join URIs with their change notification, Category ordering, and DAO
 * lookups closing their cursors. Data is written through ContentResolver or raw SQL and read back
 * with the two assertRows helpers, which compare each row as its column values joined by "|".
 * Expected ids rely on a fresh database holding one seeded demo site, so the first site inserted
 * here gets id 2, while the other tables start at 1.
 */
package de.zensania.wwclient.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.zensania.wwclient.WWClientTestCase;
import de.zensania.wwclient.dao.ArticleCategoryDao;
import de.zensania.wwclient.dao.SavedDao;
import de.zensania.wwclient.dao.SiteStore;
import de.zensania.wwclient.model.Category;

import java.io.File;
import java.util.StringJoiner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StorageRulesTest extends WWClientTestCase {

    @Test
    public void upgradeRunsOnlyTheLaterStepsAndANewDatabaseRunsEveryStep() {
        Context context = RuntimeEnvironment.getApplication();
        // The database as version 5 left it, with the demo site it seeded.
        File file = context.getDatabasePath("wwclient.db");
        // The parent directory may not exist before any database has been opened, and
        // openOrCreateDatabase needs it.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE SIT (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, SITURL TEXT, SITNEUDAT INTEGER,"
                + " SITAENDAT INTEGER, SITSORT INTEGER, SITFAVORITE INTEGER DEFAULT 1, SITAKTIV INTEGER DEFAULT 1,"
                + " SITLOGIN TEXT, SITPASSWORD TEXT)");
        old.execSQL("CREATE TABLE ART (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ARTNEUDAT INTEGER, ARTAENDAT INTEGER,"
                + " ARTTITLE TEXT, ARTTEXT TEXT, ARTIMAGE TEXT, ARTONLINE_ID INTEGER, ARTSITID INTEGER,"
                + " ARTONLINE_NEUDAT INTEGER, ARTONLINE_AENDAT INTEGER)");
        old.execSQL("INSERT INTO SIT (SITURL) VALUES ('https://www.demo-site.example')");
        old.execSQL("INSERT INTO ART (ARTTITLE) VALUES ('kept')");
        // Stamping version 5 makes DatabaseHelper take its upgrade path from 5 instead of creating
        // the schema, so only the later steps can have produced the new columns and tables.
        old.setVersion(5);
        old.close();

        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        assertEquals(10, db.getVersion());
        // The existing site row survives the upgrade and gains a SITTITLE column, filled with the
        // demo title for that row.
        assertRows(db, "SELECT SITURL, SITTITLE FROM SIT", "https://www.demo-site.example|DEMO, DELETE ME");
        // The kept article gains the new columns as NULL; getString returns null for them and
        // StringJoiner writes that as "null", which gives "kept|null|null".
        assertRows(db, "SELECT ARTTITLE, ARTIMAGE_FULL, ARTSTATUS FROM ART", "kept|null|null");
        // No rows are expected, but the query itself fails unless the upgrade created all three
        // tables, so an empty result proves they exist.
        assertRows(db, "SELECT * FROM CAT JOIN ARK JOIN SAV");
        db.close();

        // Removing the file forces the helper's create path, which has to reach the same version
        // and seed the demo site itself.
        context.deleteDatabase("wwclient.db");
        db = new DatabaseHelper(context).getWritableDatabase();
        assertEquals(10, db.getVersion());
        assertRows(db, "SELECT SITURL, SITTITLE, SITAKTIV, SITFAVORITE FROM SIT",
                "https://www.demo-site.example|DEMO, DELETE ME|1|1");
        // An empty join again checks only that these columns and the ART, CNF, CAT, ARK and SAV
        // tables exist after a fresh create.
        assertRows(db, "SELECT ARTONLINE_ID, ARTSITID, ARTONLINE_NEUDAT, ARTONLINE_AENDAT, ARTIMAGE_THUMBNAIL,"
                + " ARTAUTHOR_NAME FROM ART JOIN CNF JOIN CAT JOIN ARK JOIN SAV");
        db.close();
    }

    @Test
    public void providerServesTablesItemsAndTheArticleSiteJoin() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Each table URI inserts and reads its table; the returned item URI reads that row alone.
        String[][] tables = {{"SIT", "SITURL", "2"}, {"ART", "ARTTITLE", "1"}, {"CAT", "CATTITLE", "1"}, {"SAV", "SAVTITLE", "1"}};
        // Each entry holds a table, a text column and the id the insert should get: SIT expects 2
        // because the seeded demo site holds 1, and the count check then equals that id.
        for (String[] table : tables) {
            Uri uri = Uri.withAppendedPath(ProviderContract.contentUri, table[0]);
            ContentValues values = new ContentValues();
            values.put(table[1], "a " + table[0]);
            Uri item = resolver.insert(uri, values);
            // insert answers with the table URI plus the new row id, which the query below uses as
            // an item URI.
            assertEquals(Uri.withAppendedPath(uri, table[2]), item);
            assertEquals(Integer.parseInt(table[2]), resolver.query(uri, null, null, null, null).getCount());
            Cursor row = resolver.query(item, null, null, null, null);
            assertTrue(row.moveToFirst());
            assertEquals("a " + table[0], row.getString(row.getColumnIndex(table[1])));
            assertEquals(1, row.getCount());
        }
        ContentValues inactive = new ContentValues();
        inactive.put("SITAKTIV", 0);
        // Makes site 2, inserted above, inactive; both the item URI and the selection name that
        // id.
        resolver.update(Uri.withAppendedPath(ProviderContract.contentUri, "SIT/2"), inactive, "_id = ?", new String[] {"2"});

        // The join as the post list loads it: articles of active sites, newest first; its cursor
        // hears of an insert through the join URI, which answers with the new row's item URI.
        Uri join = Uri.withAppendedPath(ProviderContract.contentUri, "ART_SIT");
        Cursor list = resolver.query(join, null, "SITAKTIV = ? ", new String[] {"1"}, "ART.ARTONLINE_NEUDAT DESC ");
        // The only article so far, "a ART", has no ARTSITID, so the inner join with SIT yields
        // nothing for it.
        assertEquals(0, list.getCount());
        // A one-element array lets the anonymous observer set a flag that the test can read.
        boolean[] changed = {false};
        // A null handler has onChange called directly, without posting to a looper, so the flag is
        // already set when insert returns.
        list.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        // The join URI inserts into ART, and the new row gets id 2 because "a ART" holds id 1.
        assertEquals(Uri.withAppendedPath(join, "2"), resolver.insert(join, post(1, "older", 100)));
        assertTrue(changed[0]);
        resolver.insert(join, post(1, "newer", 200));
        // This article, id 4, belongs to site 2, which was made inactive above.
        resolver.insert(join, post(2, "of an inactive site", 300));
        // Ordering by ARTONLINE_NEUDAT descending puts date 200 (id 3) before date 100 (id 2), and
        // the SITAKTIV filter drops article 4; the join names its ids ARTID and SITID.
        assertRows(resolver.query(join, null, "SITAKTIV = ? ", new String[] {"1"}, "ART.ARTONLINE_NEUDAT DESC "),
                new String[] {"ARTID", "SITID", "ARTTITLE", "SITURL"},
                "3|1|newer|https://www.demo-site.example", "2|1|older|https://www.demo-site.example");
        // An item URI on the join together with a selection of its own returns the inactive site's
        // article, and an empty sort string is accepted.
        assertRows(resolver.query(Uri.withAppendedPath(join, "4"), null, "ARTSITID = ? ", new String[] {"2"}, ""),
                new String[] {"ARTID", "SITID", "ARTTITLE"}, "4|2|of an inactive site");
        // Without a selection, all three articles that have a site appear; the site-less "a ART"
        // still drops out of the inner join.
        assertEquals(3, resolver.query(join, null, null, null, null).getCount());
        assertEquals(1, resolver.query(Uri.withAppendedPath(join, "4"), null, null, null, null).getCount());

        // An item URI changes its row alone, with or without a selection of its own.
        Uri articles = Uri.withAppendedPath(ProviderContract.contentUri, "ART");
        ContentValues title = new ContentValues();
        title.put("ARTTITLE", "renamed");
        assertEquals(1, resolver.update(Uri.withAppendedPath(articles, "2"), title, null, null));
        // Article 2 belongs to site 1, so adding ARTSITID = 2 to the item URI's id matches
        // nothing; the id and the selection apply together.
        assertEquals(0, resolver.update(Uri.withAppendedPath(articles, "2"), title, "ARTSITID = ?", new String[] {"2"}));
        assertEquals(1, resolver.delete(Uri.withAppendedPath(articles, "3"), null, null));
        // Sorted by _id: article 3 is gone, and article 2 carries the title from the first update
        // only.
        assertRows(resolver.query(articles, null, null, null, "_id"), new String[] {"_id", "ARTTITLE"},
                "1|a ART", "2|renamed", "4|of an inactive site");
    }

    @Test
    public void categoriesWithTheSameSortOrderByOnlineId() {
        // The assertions show: equal sort "0-1" with online ids 4 and 7 gives exactly -1 and 1;
        // equal online id 4 gives 0 even though the sorts differ; with different sorts the sort
        // decides, so id 9 with "0-1" comes before id 2 with "0-2".
        Category first = category(4, "0-1");
        Category second = category(7, "0-1");
        assertEquals(-1, first.compareTo(second));
        assertEquals(1, second.compareTo(first));
        assertEquals(0, first.compareTo(category(4, "0-2")));
        assertEquals(-1, category(9, "0-1").compareTo(category(2, "0-2")));
    }

    @Test
    public void daoLookupsCloseTheirCursors() {
        Context context = RuntimeEnvironment.getApplication();
        // Each lookup below needs only a stored row; their results go unchecked, since the test
        // cares only about cursors left open.
        long siteId = addSite("http://127.0.0.1:1", "editor", "password", 1);
        SiteStore sites = new SiteStore();
        sites.findById(context, siteId);
        sites.findByUrl(context, "http://127.0.0.1:1");
        sites.getLogin(siteId, context);
        sites.getDisplayTitle(siteId, context);
        ContentValues entry = new ContentValues();
        entry.put("SAVONLINE_ID", 3);
        SavedDao saved = new SavedDao();
        // getSaved looks up whatever save returned for the inserted entry.
        saved.getSaved(context, saved.save(context, entry));
        // setCategories takes its ids as one comma-joined string.
        new ArticleCategoryDao().setCategories(context, "1,2", 1);

        assertCursorsClosed(SiteStore.class);
        assertCursorsClosed(SavedDao.class);
        assertCursorsClosed(ArticleCategoryDao.class);
    }

    private static Category category(int onlineId, String sort) {
        Category category = new Category();
        category.onlineId = onlineId;
        category.sort = sort;
        return category;
    }

    /**
     * Builds a row for an insert through the join URI; ARTONLINE_NEUDAT is the value the post list
     * sorts by.
     */
    private static ContentValues post(long siteId, String title, int date) {
        ContentValues values = new ContentValues();
        values.put("ARTSITID", siteId);
        values.put("ARTTITLE", title);
        values.put("ARTONLINE_NEUDAT", date);
        return values;
    }

    /**
     * Compares every column the raw query returns, in the order the query names them.
     */
    private static void assertRows(SQLiteDatabase db, String sql, String... rows) {
        Cursor cursor = db.rawQuery(sql, null);
        assertRows(cursor, cursor.getColumnNames(), rows);
    }

    /** Checks the cursor's rows, each given as its columns' values joined by "|". */
    private static void assertRows(Cursor cursor, String[] columns, String... rows) {
        // The count is checked first, so an extra or missing row fails before any row is compared.
        assertEquals(rows.length, cursor.getCount());
        for (String row : rows) {
            // Rows are read in cursor order, so the expected rows must follow the query's ORDER
            // BY.
            cursor.moveToNext();
            StringJoiner values = new StringJoiner("|");
            for (String column : columns) {
                values.add(cursor.getString(cursor.getColumnIndex(column)));
            }
            assertEquals(row, values.toString());
        }
        cursor.close();
    }
}
