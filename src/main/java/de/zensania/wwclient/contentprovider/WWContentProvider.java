/*
 * Exposes the app's SQLite tables through Android's ContentProvider interface. Each operation
 * opens the database from the helper made in onCreate, gets a builder for the URI from
 * QueryBuilders, and acts on that builder's table. Update and delete wrap the caller's selection
 * in a subquery bounded by the builder's rows. Query answers the article-with-site codes 140 and
 * 150 with raw join SQL, and insert sends code 140 to the article table. Writes notify observers
 * of the URI, and query cursors watch their URI so they see those notifications.
 */
package de.zensania.wwclient.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import de.zensania.wwclient.database.DatabaseHelper;
import de.zensania.wwclient.database.ProviderContract;

public class WWContentProvider extends ContentProvider {

  /**
   * Set in onCreate, which Android runs before it serves any other call.
   */
  private DatabaseHelper dbHelper;


  @Override
  public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    SQLiteQueryBuilder builder = QueryBuilders.forUri(uri);
    int count;

    // The table comes from the builder and the where clause from restrict, so an item URI deletes
    // at most its own row. A whole-table URI with a null selection matches, and deletes, every
    // row.
    count = db.delete(builder.getTables(),
         restrict(builder, selection),
         selectionArgs);

    // Observers are notified even when count is zero.
    getContext().getContentResolver().notifyChange(uri, null);
    return count;
  }

  @Override
  public String getType(final Uri uri) {
    return null;
  }

  @Override
  public Uri insert(final Uri uri, final ContentValues values) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    SQLiteQueryBuilder builder = QueryBuilders.forUri(uri);

    long id = 0;

    // the joined article/site uri inserts into the article table
    switch (ProviderContract.uriMatcher.match(uri)) {
      // Code 140 sets no table in QueryBuilders, so its inserts are sent straight to ART.
      case 140:
        id = db.insert("ART", null, values);
        break;

      default:
        id = db.insert(builder.getTables(), null, values);
        break;
    }

    // The new row id is appended to the request URI, for example /7 for id 7, and observers of
    // that item URI are notified.
    Uri insertUri = ContentUris.withAppendedId(uri, id);
    getContext().getContentResolver().notifyChange(insertUri, null);

    return insertUri;
  }

  @Override
  public boolean onCreate() {
    dbHelper = new DatabaseHelper(getContext());
    return true;
  }

  @Override
  public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
                      final String sortOrder) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    SQLiteQueryBuilder builder = QueryBuilders.forUri(uri);
    Cursor cursor;

    // Special handling for articles joined with their site
    switch (ProviderContract.uriMatcher.match(uri)) {
      // The join returns both tables' columns plus the ARTID and SITID aliases, which tell the two
      // _id columns apart. The caller's selection and sortOrder are spliced in as raw SQL, and
      // projection is not used.
      case 140:
        cursor = db.rawQuery(" select ART.*, SIT.*, ART._id as ARTID, SIT._id as SITID  from ART inner join SIT on ART.ARTSITID = SIT._id" +
                (!TextUtils.isEmpty(selection) ? " where " + selection : "") +
                (!TextUtils.isEmpty(sortOrder) ? " order by " + sortOrder : ""),
            selectionArgs);
        break;

      // The same join, limited to one article. The last path segment is bound to the first ? ahead
      // of the caller's arguments, so segment 12 with args ["1"] binds ["12", "1"].
      case 150:
        cursor = db.rawQuery(" select ART.*, SIT.*, ART._id as ARTID, SIT._id as SITID  from ART inner join SIT on ART.ARTSITID = SIT._id" +
                " where ART._id = ?"
                + (!TextUtils.isEmpty(selection) ? " and " + selection : "")
                + (!TextUtils.isEmpty(sortOrder) ? " order by " + sortOrder : ""),
            prependArg(uri.getLastPathSegment(), selectionArgs));
        break;

      default:
        // All other codes go through the builder, which ANDs any _id restriction onto the caller's
        // selection.
        cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        break;
    }

    cursor.setNotificationUri(getContext().getContentResolver(), uri);
    return cursor;
  }

  /**
   * Returns a new array with first at index 0 followed by args, so ("12", ["a"]) gives ["12",
   * "a"]. A null args gives ["12"].
   */
  private static String[] prependArg(final String first, final String[] args) {
    if (args == null) {
      return new String[] { first };
    }
    String[] result = new String[args.length + 1];
    result[0] = first;
    System.arraycopy(args, 0, result, 1, args.length);
    return result;
  }

  /**
   * The caller's selection within the rows the builder restricts to, e.g. the one row of an item
   * URI: SIT/5 with "SITAKTIV = ?" gives _id in (select _id from SIT where (_id = '5') and (SITAKTIV = ?)).
   */
  private static String restrict(final SQLiteQueryBuilder builder, final String selection) {
    // With a null selection, the subquery carries only the builder's own where clause, and for a
    // whole-table URI it has none.
    return "_id in (" + builder.buildQuery(new String[] { "_id" }, selection, null, null, null, null) + ")";
  }

  @Override
  public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    SQLiteQueryBuilder builder = QueryBuilders.forUri(uri);
    int count;

    // Values are written to each row the restrict subquery selects; selectionArgs bind the ? marks
    // inside that subquery.
    count = db.update(builder.getTables(),
        values,
        restrict(builder, selection),
        selectionArgs);

    getContext().getContentResolver().notifyChange(uri, null);
    return count;
  }
}
