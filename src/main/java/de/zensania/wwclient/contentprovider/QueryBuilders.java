/*
 * Maps a content URI to a SQLiteQueryBuilder over one of four tables, using the integer code from
 * the shared URI matcher. For item URIs it also adds an _id restriction taken from the last path
 * segment. The provider calls this before each operation and reads the table name and where clause
 * back out of the builder.
 */
package de.zensania.wwclient.contentprovider;

import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import de.zensania.wwclient.database.ProviderContract;

public class QueryBuilders {
  // builds a SQLiteQueryBuilder according to given Uri
  public static SQLiteQueryBuilder forUri(final Uri uri) {
    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

    // Codes 100, 120, 160 and 180 select a whole table. The code ten higher (110, 130, 170, 190)
    // also adds _id = 'segment', with the segment quoted by appendWhereEscapeString; for example,
    // a last segment of 5 gives _id = '5'.
    switch (ProviderContract.uriMatcher.match(uri)) {

      // sites
      case 100:
        builder.setTables("SIT");
        break;

      case 110:
        builder.setTables("SIT");
        builder.appendWhere("_id = ");
        builder.appendWhereEscapeString(uri.getLastPathSegment());
        break;

      // articles
      case 120:
        builder.setTables("ART");
        break;

      case 130:
        builder.setTables("ART");
        builder.appendWhere("_id = ");
        builder.appendWhereEscapeString(uri.getLastPathSegment());
        break;

      // categories
      case 160:
        builder.setTables("CAT");
        break;

      case 170:
        builder.setTables("CAT");
        builder.appendWhere("_id = ");
        builder.appendWhereEscapeString(uri.getLastPathSegment());
        break;

      // saved sites
      case 180:
        builder.setTables("SAV");
        break;

      case 190:
        builder.setTables("SAV");
        builder.appendWhere("_id = ");
        builder.appendWhereEscapeString(uri.getLastPathSegment());
        break;

      // Any other code, including 140 and 150, leaves the builder with no table set.
      default:
        break;
    }

    return builder;
  }
}
