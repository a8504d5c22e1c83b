package de.zensania.wwclient.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.zensania.wwclient.database.DatabaseHelper;
import de.zensania.wwclient.database.DatabaseManager;
import de.zensania.wwclient.database.ProviderContract;
import de.zensania.wwclient.model.Post;

/**
 * Persistence methods only about articles
 */
public class ArticleDao {
	/**
	 * Get the posts table ID by the remote ID (search over the system)
	 * Find the posts-table Id of an article with a given posts-online-id
	 * Usage: to get it for a posts-article
	 *        to know if it exists here yet
	 * @param context - context to lookup the database
	 * @param onlineId - post-id is equals post-online-id AND posts-user-id are equal
	 * @return - ID in posts table, 0 if not exists
	 */
	public long findIdByOnlineId( Context context, int onlineId, long siteId) {
		// 0 if no article matches; if several match, the last one's ID is returned.
		long re = 0;
		SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(context)).openDatabase();
		String[ ] columns = { "_id"	};
		// Online IDs repeat across sites, so both the online ID and the site must match.
		String selection= "ARTONLINE_ID=? AND ARTSITID=? ";
		String[] selectionArgs = {
				String.valueOf( onlineId ),
				String.valueOf( siteId )
		};
		Cursor c = db.query("ART", columns,
				selection , selectionArgs, null, null, null );
		c.moveToFirst();
		while (!c.isAfterLast()) {
			re = c.getLong(c.getColumnIndex("_id"));
			c.moveToNext();
		}
		c.close();
		DatabaseManager.getInstance(new DatabaseHelper(context)).closeDatabase();
		return re;
	}
	
	/**
	 * Store one article through the content provider
	 * @param context Context - to access the content resolver
	 * @param cv ContentValues - all values to be stored
	 * @return long - Id of article in posts table ( NOT linking category )
	 */
	public long insertArticle(Context context, ContentValues cv) {
		long re;

		/* enter the article to DB */
		Uri uri = Uri.withAppendedPath(ProviderContract.contentUri, "ART");
		// Goes through the content resolver on the ART path (code 120) rather than the shared
		// database.
		Uri uriArt = context.getContentResolver().insert(uri, cv);
		// The returned URI ends with the new row ID, e.g. ".../ART/42" gives 42. Long.valueOf
		// throws on a non-numeric segment.
		String newId = uriArt.getLastPathSegment();
		re = Long.valueOf(newId);
		return re;
		
	}
	
	/**
	 * Retrieve one article having been enter and also being
	 * for output - so the caller is able to build some report
	 * @param context the context to access the providers database
	 * @param articleId long - the posts-posts-id
	 * @return Post - the article as a complete object
	 */
	public Post getArticle( Context context, long articleId ) {
		Post re = new Post(); // caller will get a not-fully-filled object if id not matching
		SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(context)).openDatabase();
		Cursor cursor = db.query( "ART",
				null,
				"_id =? ",
				new String[]{ String.valueOf( articleId ) },
				null,
				null,
				null);
		// The id is set even when no row matches, so a missing article cannot be detected by its
		// id. Only the columns read below are loaded; the medium and large image URLs and the
		// author name are not.
		re.id = articleId;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			re.imagePath = cursor.getString(cursor.getColumnIndex("ARTIMAGE_FULL"));
			re.thumbnailPath = cursor.getString(cursor.getColumnIndex("ARTIMAGE_THUMBNAIL"));
			re.onlineId = cursor.getInt(cursor.getColumnIndex("ARTONLINE_ID"));
			re.siteId = cursor.getInt(cursor.getColumnIndex("ARTSITID"));
			re.content = cursor.getString(cursor.getColumnIndex("ARTTEXT"));
			re.title = cursor.getString(cursor.getColumnIndex("ARTTITLE"));
			re.status = cursor.getString(cursor.getColumnIndex("ARTSTATUS"));
			re.author_login = cursor.getString(cursor.getColumnIndex("ARTAUTHOR_LOGIN"));
			cursor.moveToNext();
		}
		cursor.close();
		DatabaseManager.getInstance(new DatabaseHelper(context)).closeDatabase();
		return re;
	}

	/**
	 * Take the parameters as ContentValues and override values in database
	 * @param context  the context to access the providers database
	 * @param cv ContentValues - passed in column names and values to be stored
	 * @param articleId long - ID of article
	 */
	public void updateArticle(Context context, ContentValues cv, long articleId) {
		Uri uriNewLoc = Uri.withAppendedPath(ProviderContract.contentUri, "ART");
		// Item URI ART/<id> (code 130). The same id is also passed as the selection argument.
		uriNewLoc = ContentUris.withAppendedId(uriNewLoc, articleId);
		String[] selectionArgs = {
				String.valueOf(articleId)
		};
		context.getContentResolver().update(uriNewLoc, cv,
				"_id =? ", selectionArgs);
	}

	/**
	 * Get the site ID of one article
	 * @param articleId long - ID of the article
	 * @return siteId for the article
	 */
	public long getSiteId(Context context, long articleId) {
		// Returns 0 when the article does not exist or its ARTSITID is NULL.
		long re = 0;
		SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(context)).openDatabase();
		String[ ] columns = { "ARTSITID" };
		String selection= "_id=? ";
		String[] selectionArgs = { String.valueOf( articleId ) };
		Cursor c = db.query("ART", columns,
				selection , selectionArgs, null, null, null );
		c.moveToFirst();
		while (!c.isAfterLast()) {
			re = c.getLong(c.getColumnIndex("ARTSITID"));
			c.moveToNext();
		}
		c.close();
		DatabaseManager.getInstance(new DatabaseHelper(context)).closeDatabase();
		return re;
	}

}
