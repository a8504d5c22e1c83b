/*
 * Creates and upgrades the SQLite schema in one switch whose cases fall through, so a start step
 * runs every later step too. onCreate starts at step 1 and onUpgrade at the step after the stored
 * version; SQLiteOpenHelper calls them when the stored version differs from the one passed to the
 * constructor.
 */
package de.zensania.wwclient.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * helper class creating the database to the latest version.
 * rolls the migrations from the oldes to the latest version
 * starting where it left from previous run's version
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Capsulate the database-version for managing migrations
	 * @param context
	 */
	public DatabaseHelper(Context context) {
		// This 10 must equal the last case in migrate; a new step needs a case added at the end
		// and this number raised, or it never runs on upgrade.
		super(context, "wwclient.db", null, 10);
	}

	/** creates and upgrades the database in incremental steps */
	private void migrate(SQLiteDatabase db, int currentVersion) {
		// No case ends with break: starting at 7 runs cases 7, 8, 9 and 10 in order, and each step
		// relies on tables made by earlier ones.
		switch (currentVersion) {
		case 1:
			db.execSQL("CREATE TABLE IF NOT EXISTS SIT (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" +
					",SITURL TEXT" +
					",SITNEUDAT INTEGER" +
					",SITAENDAT INTEGER" +
					",SITSORT INTEGER" +
					",SITFAVORITE INTEGER DEFAULT 1" +
					",SITAKTIV INTEGER DEFAULT 1" +
					",SITLOGIN TEXT" +
					",SITPASSWORD TEXT )");

			db.execSQL("CREATE TABLE IF NOT EXISTS CNF (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" +
					",CNFGROUP TEXT" +
					",CNFNAME TEXT" +
					",CNFVALUE TEXT )");

		case 2:
			db.execSQL("CREATE TABLE IF NOT EXISTS ART (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" +
					",ARTNEUDAT INTEGER" +
					",ARTAENDAT INTEGER" +
					",ARTTITLE TEXT" +
					",ARTTEXT TEXT" +
					",ARTIMAGE TEXT )");

		case 3:
			// These ALTER TABLE and CREATE INDEX statements have no IF NOT EXISTS, so each step
			// from 3 on may run only once per database; the stored version ensures that.
			db.execSQL(" ALTER TABLE ART ADD COLUMN ARTONLINE_ID INTEGER DEFAULT NULL");
			db.execSQL(" CREATE INDEX ARTONLINE_ID ON ART(ARTONLINE_ID) ");

			db.execSQL(" ALTER TABLE ART ADD COLUMN ARTSITID INTEGER DEFAULT NULL");
			db.execSQL(" CREATE INDEX ARTSITID ON ART(ARTSITID) ");

		case 4:
			db.execSQL(" ALTER TABLE ART ADD COLUMN ARTONLINE_NEUDAT INTEGER DEFAULT NULL");
			db.execSQL(" CREATE INDEX ARTONLINE_NEUDAT ON ART(ARTONLINE_NEUDAT) ");

		case 5:
			db.execSQL(" ALTER TABLE ART ADD COLUMN ARTONLINE_AENDAT INTEGER DEFAULT NULL");
			db.execSQL(" CREATE INDEX ARTONLINE_AENDAT ON ART(ARTONLINE_AENDAT) ");

			// Seeds one active favorite site stamped with the current Unix time; step 7 finds this
			// row by the same URL to set its title.
			db.execSQL(" INSERT INTO SIT ( SITURL,SITNEUDAT,SITAKTIV,SITFAVORITE) VALUES ('https://www.demo-site.example',strftime('%s','now'),1,1)");

		case 6:
			db.execSQL(" ALTER TABLE ART ADD COLUMN ARTIMAGE_THUMBNAIL TEXT");
			db.execSQL(" ALTER TABLE ART ADD COLUMN ARTIMAGE_MEDIUM TEXT");
			db.execSQL(" ALTER TABLE ART ADD COLUMN ARTIMAGE_LARGE TEXT");
			db.execSQL(" ALTER TABLE ART ADD COLUMN ARTIMAGE_FULL TEXT");

		case 7:
			db.execSQL(" ALTER TABLE SIT ADD COLUMN SITTITLE TEXT ");
			db.execSQL(" UPDATE SIT SET SITTITLE = 'DEMO, DELETE ME' WHERE SITURL = 'https://www.demo-site.example'");

		case 8:
			db.execSQL(" ALTER TABLE ART ADD COLUMN ARTAUTHOR_ID INTEGER DEFAULT NULL");
			db.execSQL(" ALTER TABLE ART ADD COLUMN ARTAUTHOR_NAME TEXT");
			db.execSQL(" ALTER TABLE ART ADD COLUMN ARTAUTHOR_LOGIN TEXT");
			db.execSQL(" ALTER TABLE ART ADD COLUMN ARTSTATUS TEXT");

		case 9:
			db.execSQL("CREATE TABLE IF NOT EXISTS CAT (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" +
					",CATSITID INTEGER" +
					",CATNEUDAT INTEGER" +
					",CATTITLE TEXT" +
					",CATDESCRIPTION TEXT" +
					",CATONLINE_ID INTEGER" +
					",CATPARENT_ID INTEGER" +
					",CATPATH TEXT" +
					",CATSORT TEXT )");

			// ArticleCategoryDao keys each link by the ART row id in ARKARTID and the server
			// category id in ARKCATONLINE_ID.
			db.execSQL("CREATE TABLE IF NOT EXISTS ARK (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" +
					",ARKARTID INTEGER" +
					",ARKCATID INTEGER" +
					",ARKCATONLINE_ID INTEGER )");

		case 10:
			db.execSQL("CREATE TABLE IF NOT EXISTS SAV (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" +
					",SAVONLINE_ID INTEGER" +
					",SAVURL TEXT" +
					",SAVTITLE TEXT" +
					",SAVDESC TEXT" +
					",SAVUPDDAT INTEGER" +
					",SAVVALIDDAT INTEGER )");
		}

	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		// A new database runs every step from 1 through 10.
		migrate(sqLiteDatabase, 1);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		// oldVersion is already applied, so upgrading from 9 runs only case 10.
		migrate(sqLiteDatabase, oldVersion + 1);
	}
}
