package de.zensania.wwclient.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.zensania.wwclient.database.DatabaseHelper;
import de.zensania.wwclient.database.DatabaseManager;
import de.zensania.wwclient.model.SavedEntry;

/**
 * Persistence methods only about saved entries
 */
public class SavedDao {
	/**
	 * Save one entry
	 * @param context
	 * @param values ContentValues - match the table
	 * @return long - ID in table
	 */
	public long save( Context context, ContentValues values ) {
		// findId opens and closes its own reference before this method opens one.
		long re = findId( context, values );
		SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(context)).openDatabase();
		// Upsert keyed by SAVONLINE_ID only. Without that key in values, nothing matches and a new
		// row is inserted.
		if ( re > 0 ) {
			db.update( "SAV",
					values,
					"_id =? ",
					new String[]{String.valueOf(re)});
		} else {
			// insert returns -1 on failure, and that value is passed back to the caller.
			re = db.insert( "SAV", null, values);
		}
		DatabaseManager.getInstance(new DatabaseHelper(context)).closeDatabase();
		return re;
	}

	/**
	 * Retrieve one saved entry
	 * @param context the context to access the providers database
	 * @param savedId long - the table id
	 * @return SavedEntry - the entry as a complete object
	 */
	public SavedEntry getSaved(Context context, long savedId ) {
		SavedEntry re = new SavedEntry(); // caller will get a not-fully-filled object if id not matching
		SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(context)).openDatabase();
		Cursor cursor = db.query( "SAV",
				null,
				"_id =? ",
				new String[]{ String.valueOf( savedId ) },
				null,
				null,
				null);
		// The id comes from the argument even without a match; the other fields keep their
		// defaults, null or 0.
		re.id = savedId;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			re.url = cursor.getString(cursor.getColumnIndex("SAVURL"));
			re.title = cursor.getString(cursor.getColumnIndex("SAVTITLE"));
			re.description = cursor.getString(cursor.getColumnIndex("SAVDESC"));
			re.onlineId = cursor.getInt(cursor.getColumnIndex("SAVONLINE_ID"));
			re.updateDate = cursor.getInt(cursor.getColumnIndex("SAVUPDDAT"));
			re.validDate = cursor.getInt(cursor.getColumnIndex("SAVVALIDDAT"));
			cursor.moveToNext();
		}
		cursor.close();
		DatabaseManager.getInstance(new DatabaseHelper(context)).closeDatabase();
		return re;
	}
	/**
	 * Delete all entries
	 * @param context Context - to connect to the database
	 */
	public void clear( Context context ) {
		SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(context)).openDatabase();
		// A null where clause deletes every row of the table.
		db.delete( "SAV",
				null,
				null);
		DatabaseManager.getInstance(new DatabaseHelper(context)).closeDatabase();
	}

	/**
	 * Find the table ID of a saved entry by its online ID
	 * @param context - context to lookup the database
	 * @param values ContentValues - containing SAVONLINE_ID
	 * @return long - ID in table, 0 if not exists
	 */
	public long findId( Context context, ContentValues values ) {
		SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(context)).openDatabase();
		long re = 0;
		Cursor cursor = db.query( "SAV",
				null,
				"SAVONLINE_ID =? ",
				new String[]{ String.valueOf( values.get("SAVONLINE_ID" ) ) },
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
}
