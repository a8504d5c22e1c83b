package de.zensania.wwclient.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.zensania.wwclient.database.DatabaseHelper;
import de.zensania.wwclient.database.DatabaseManager;
import de.zensania.wwclient.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access methods for linking usages
 * of articlse and categories
 */
public class ArticleCategoryDao {
	/**
	 * Check if a link article-to-category exists,
	 * return link id -or- 0 if not exists
	 * @param context
	 * @param categoryOnlineId long - ID from servcer
	 * @param articleId long - ID in posts table
	 * @return long - ID of yet existing link
	 */
	public long findLinkId( Context context, long categoryOnlineId, long articleId) {
		// 0 means no link, since AUTOINCREMENT ids start at 1.
		long re = 0;
		SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(context)).openDatabase();
		String whereClause = "ARKARTID =? AND ARKCATONLINE_ID =? ";
		String[] whereArgs = {
				String.valueOf( articleId ),
				String.valueOf( categoryOnlineId )
		};
		Cursor cursor = db.query( "ARK",
				null,
				whereClause,
				whereArgs,
				null,
				null,
				null,
				null);
		// If several rows match, the last one's ID is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			re = cursor.getLong(cursor.getColumnIndex("_id"));
			cursor.moveToNext();
		}
		// Every open is paired with a close so the manager's count returns to its earlier value.
		cursor.close();
		DatabaseManager.getInstance(new DatabaseHelper(context)).closeDatabase();
		return re;
	}
	
	/**
	 * Add a link article-to-category if it does not exist yet
	 * @param context
	 * @param categoryOnlineId long - ID from server
	 * @param articleId long - ID in posts table
	 */
	public void addLink( Context context, long categoryOnlineId, long articleId) {
		// The table has no unique constraint on the pair, so this check is what keeps links from
		// being duplicated.
		if ( findLinkId( context, categoryOnlineId, articleId) == 0 ) {
			SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(context)).openDatabase();
			ContentValues values = new ContentValues();
			// Links are keyed by the category's online ID; ARKCATID is not set here.
			values.put( "ARKARTID", articleId );
			values.put( "ARKCATONLINE_ID", categoryOnlineId );
			db.insert( "ARK", null, values);
			DatabaseManager.getInstance(new DatabaseHelper(context)).closeDatabase();
		}
	}

	/**
	 * Remove one link article to category
	 * @param context
	 * @param articleId long - ID in posts table
	 * @param categoryOnlineId long - ID from servcer
	 */
	public void removeLink( Context context, long articleId, long categoryOnlineId) {
		SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(context)).openDatabase();
		// Argument order is article first, then category, unlike addLink.
		db.delete( "ARK",
				"ARKARTID =? and ARKCATONLINE_ID = ? ",
				new String[]{
						String.valueOf( articleId ),
						String.valueOf( categoryOnlineId ),
				});
		DatabaseManager.getInstance(new DatabaseHelper(context)).closeDatabase();	}
	
	/**
	 * Return all assigned IDs for one article
	 * @param context
	 * @param articleId long - ID in posts table
	 */
	public List<Long> getCategoryIds( Context context, long articleId) {
		List<Long> re = new ArrayList<Long>();
		SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(context)).openDatabase();
		Cursor cursor = db.query( "ARK",
				null,
				"ARKARTID =? ",
				new String[]{ String.valueOf( articleId ) },
				null,
				null,
				null,
				null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// These are online category IDs (ARKCATONLINE_ID), not CAT table IDs.
			long categoryId = cursor.getLong(cursor.getColumnIndex("ARKCATONLINE_ID"));
			re.add(categoryId);
			cursor.moveToNext();
		}
		cursor.close();
		DatabaseManager.getInstance(new DatabaseHelper(context)).closeDatabase();
		return re;
	}
	
	/**
	 * Link the given categories to one article and remove all other links of it
	 * @param context
	 * @param newCategoryIds String - comma-separated IDs as it comes from caller
	 * @param articleId long - for which the category IDs were entered
	 */
	public void setCategories( Context context, String newCategoryIds, long articleId) {
		// abort if the caller passed something obviously silly (only check from outside area)
		if ( newCategoryIds.length() <= 0 || articleId <= 0 ) return;
		CategoryDao categoryDao = new CategoryDao();
		
		// build a list for add all new
		String[] arrIds = AppUtils.trimNonEmpty(newCategoryIds.split(","));
		// Keeps the trimmed strings so removeStaleLinks can compare the stored IDs against them.
		List<String> listIds = new ArrayList<String>();
		for( String sId : arrIds ) {
			listIds.add(sId);
			// A non-numeric entry makes Long.parseLong throw before any removal runs. Links added
			// up to that point stay in place.
			addLink( context, Long.parseLong( sId ), articleId );
		}

		// run over all remove not in list
		removeStaleLinks( context, listIds, articleId );
	}
	
	/**
	 * Remove all links for that article which are not in the passed list of IDs
	 * so all links are as the passed list expects by "add" and "remove"
	 * @param context
	 * @param listIds - List<String> - Id's as Strings (no matter if crap being passed)
	 * @param articleId
	 */
	public void removeStaleLinks( Context context, List<String> listIds, long articleId ) {
		// Runs after all adds, so links that are in both the old and the new set are never
		// dropped.
		for (long categoryId : getCategoryIds( context, articleId )) {
			// Stored IDs are compared by their decimal string form against the passed strings.
			if( ! listIds.contains(String.valueOf(categoryId))) {
				removeLink( context, articleId, categoryId);
			}
		}		
	}

}
