package de.zensania.wwclient.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.zensania.wwclient.database.DatabaseHelper;
import de.zensania.wwclient.database.DatabaseManager;
import de.zensania.wwclient.model.Category;
import de.zensania.wwclient.utils.AppUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data access methods for categories
 */
public class CategoryDao {

	Map<Long, Category> cache = new HashMap<Long, Category>();

	/**
	 * Insert a category or update the existing one with the same site and online ID
	 * @param context Context - to connect to the database
	 * @param values - ContenValues - fully filled and ready for SQL inserting/finding on online-id
	 * @return long - The categories table ID to be linked with a post later
	 */
	public long save( Context context, ContentValues values ) {
		// This reference stays open while findId opens and closes its own, so the count keeps the
		// database alive throughout.
		SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(context)).openDatabase();
		// Upsert keyed by site and online ID. values must contain CATSITID and CATONLINE_ID.
		long re = findId( context, values );
		if ( re > 0 ) {
			// Overwrites the given columns and keeps the existing table ID, so existing links stay
			// valid.
			db.update( "CAT",
					values,
					"_id =? ",
					new String[]{String.valueOf(re)});
		} else {
			// insert returns -1 on failure, and that value is passed back to the caller.
			re = db.insert( "CAT", null, values);
		}
		DatabaseManager.getInstance(new DatabaseHelper(context)).closeDatabase();
		return re;
	}

	/**
	 * Get one category by its table id
	 * @param context Context to access provider
	 * @param categoryId long - Id in categories table
	 * @return Category object with all values being possible to get
	 */
	public Category getCategory( Context context, long categoryId ) {
		// Returned with id 0 and null fields if no row matches.
		Category re = new Category();
		SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(context)).openDatabase();
		Cursor cursor = db.query( "CAT",
				null,
				"_id =? ",
				new String[]{ String.valueOf( categoryId ) },
				null,
				null,
				null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// selected is not a column and stays false.
			re = fromCursor(cursor);
			cursor.moveToNext();
		}
		cursor.close();
		DatabaseManager.getInstance(new DatabaseHelper(context)).closeDatabase();
		return re;
	}
	
	/**
	 * Just fill the members of an object from the current cursor row
	 * @param cursor Cursor
	 * @return Category with values
	 */
	public Category fromCursor(Cursor cursor) {
		Category re = new Category();
		// Needs every CAT column in the cursor, as a query with a null projection gives. A missing
		// column makes getColumnIndex return -1.
		re.id = cursor.getLong( cursor.getColumnIndex( "_id" ) );
		re.description = cursor.getString( cursor.getColumnIndex( "CATDESCRIPTION" ) );
		re.newDate = cursor.getInt( cursor.getColumnIndex( "CATNEUDAT" ) );
		re.onlineId = cursor.getInt( cursor.getColumnIndex( "CATONLINE_ID" ) );
		re.parentId = cursor.getInt( cursor.getColumnIndex( "CATPARENT_ID" ) );
		re.title = cursor.getString( cursor.getColumnIndex( "CATTITLE" ) );
		re.siteId = cursor.getLong( cursor.getColumnIndex( "CATSITID" ) );
		re.path = cursor.getString( cursor.getColumnIndex( "CATPATH" ) );
		re.sort = cursor.getString( cursor.getColumnIndex( "CATSORT" ) );
		return re;
	}

	/**
	 * Remove all categories of one site whose key is not in the passed list
	 * @param context Context
	 * @param categoryIds List of long - table ids to be kept
	 * @param siteId long
	 */
	public void removeMissing( Context context, List<Long> categoryIds, long siteId ) {
		// Map keys are CAT table IDs, and delete expects a table ID.
		Map<Long, Category> categories = getBySiteId(context, siteId);
		for (Map.Entry<Long, Category> entry : categories.entrySet()) {
			long key = entry.getKey();
			// contains compares Long values, so the list must hold Long objects.
			if(! categoryIds.contains(key) ) {
				delete(context, key);
			}
			
		}
	}
	
	/**
	 * Find the AUTOINCREMENTAL ID of a category by its site and online ID
	 * @param context Context
	 * @param values ContentValues - containing CATSITID and CATONLINE_ID
	 * @return 0|ID - 0 means not exits
	 */
	public long findId( Context context, ContentValues values ) {
		long re = 0;
		SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(context)).openDatabase();
		// A key missing from values becomes the string "null", which matches no row, so the result
		// is 0.
		Cursor cursor = db.query( "CAT",
				null,
				"CATSITID =? AND CATONLINE_ID =? ",
				new String[]{
						String.valueOf( values.get("CATSITID") ),
						String.valueOf( values.get("CATONLINE_ID") )
				},
				null,
				null,
				null,
				null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// If several rows match, the last one's ID is returned.
			re = cursor.getLong( cursor.getColumnIndex("_id" ) );
			cursor.moveToNext();
		}
		cursor.close();
		DatabaseManager.getInstance(new DatabaseHelper(context)).closeDatabase();
		return re;
	}

	/**
	 * Remove the category fully
	 * @param context Context
	 * @param categoryId long - table id not server-Id
	 */
	public void delete(Context context, long categoryId) {
		// Only the CAT row is deleted; ARK rows are not touched here.
		SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(context)).openDatabase();
		db.delete( "CAT",
				"_id =? ",
				new String[]{ String.valueOf(categoryId) }
		);
		DatabaseManager.getInstance(new DatabaseHelper(context)).closeDatabase();
	}

	/**
	 * Get all associated categories ( fill the whole object )
	 * by the online IDs for one article
	 */
	public Map<Long,Category> getByOnlineIds( Context context, long articleId ) {
		Map<Long,Category> re = new HashMap<Long,Category>();
		ArticleCategoryDao articleCategoryDao = new ArticleCategoryDao();
		ArticleDao articleDao = new ArticleDao();
		// These are the article's online category IDs. The site ID scopes them, since online IDs
		// repeat across sites.
		List<Long> listIds = articleCategoryDao.getCategoryIds( context, articleId );
		long siteId = articleDao.getSiteId( context, articleId );
		// Arguments bind in order: the IN list's placeholders take the category IDs, and
		// CATSITID=? takes the last argument, the site ID.
		String whereClause = "CATONLINE_ID in (" + AppUtils.joinIds( listIds , "" ) + ")  AND CATSITID=?";
		String[] whereArgs = AppUtils.concat( AppUtils.toStringArray(listIds), new String[]{String.valueOf(siteId) } );
		SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(context)).openDatabase();
		Cursor cursor = db.query( "CAT",
				null,
				whereClause,
				whereArgs,
				null, null,
				"CATTITLE",
				null
		);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Category category = fromCursor(cursor);
			// Keys are table IDs. The HashMap does not keep the CATTITLE order of the query.
			re.put(category.id, category);
			cursor.moveToNext();
		}
		cursor.close();
		DatabaseManager.getInstance(new DatabaseHelper(context)).closeDatabase();
		return re;
	}

	/**
	 * Return fully filled objects for all categories of one site being added to provider
	 */
	public Map<Long,Category> getBySiteId( Context context, long siteId ) {
		Map<Long,Category> re = new HashMap<Long,Category>();
		SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(context)).openDatabase();
		String whereClause = "CATSITID =? ";
		Cursor cursor = db.query( "CAT",
				null,
				whereClause,
				new String[]{ String.valueOf( siteId ) },
				null, null,
				"CATSORT", null
				);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Category category = fromCursor(cursor);
			// The CATSORT order is not kept by the HashMap; callers needing order must sort, e.g.
			// with Category.compareTo.
			re.put(category.id, category);
			cursor.moveToNext();
		}
		cursor.close();
		DatabaseManager.getInstance(new DatabaseHelper(context)).closeDatabase();
		return re;
	}

	/**
	 * Read one record from one site and see
	 * if its creation date is today
	 * @param context Context
	 * @param siteId long
	 * @return boolean - true if we found something new
	 */
	public boolean hasNewContent(Context context, long siteId) {
		boolean re = false;
		SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(context)).openDatabase();
		String[ ] columns = { "CATNEUDAT" };
		String selection= "CATSITID=? ";
		String[] selectionArgs = { String.valueOf( siteId ) };
		// LIMIT 1 without ORDER BY checks the date of just one category of the site. The result is
		// false if the site has none.
		Cursor c = db.query("CAT", columns,
				selection , selectionArgs, null, null, null, "1");
		c.moveToFirst();
		while (!c.isAfterLast()) {
			int neudat = c.getInt(c.getColumnIndex("CATNEUDAT"));
			if ( AppUtils.isToday( neudat ) ) re = true;
			c.moveToNext();
		}
		c.close();
		DatabaseManager.getInstance(new DatabaseHelper(context)).closeDatabase();
		return re;
	}

}
