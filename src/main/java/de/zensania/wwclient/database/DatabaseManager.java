/*
 * Shares one reference-counted SQLiteDatabase among all callers: each openDatabase needs a
 * matching closeDatabase, and the handle closes only when the count reaches zero, so nested DAO
 * calls keep it open.
 */
package de.zensania.wwclient.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManager {
    private static SQLiteOpenHelper helper;

    private int openCount = 0;

    private SQLiteDatabase database;
    
    private static DatabaseManager instance = null;
    
    public static synchronized DatabaseManager getInstance(SQLiteOpenHelper dbHelper) {
        if (instance == null) {
            instance = new DatabaseManager();
            // Only the first call's helper is kept; helpers passed later are ignored.
            helper = dbHelper;
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        if(openCount == 0) {
            database = helper.getWritableDatabase();
        }
        openCount++;
        return database;
    }

    /** closes the database once the last opener has released it */
    public synchronized void closeDatabase() {
        openCount--;
        if(openCount <= 0) {
            openCount = 0;
            database.close();
        }
    }
    
}
