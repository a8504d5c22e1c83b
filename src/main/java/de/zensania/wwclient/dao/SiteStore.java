/*
 * Reads and writes rows of the SIT table: an insert-or-update keyed by URL, lookups by id or URL,
 * the login and display title of a site, and deletion. Each method opens the database through the
 * DatabaseManager singleton, runs its query or change, closes its cursor and then calls
 * closeDatabase, so opens and closes stay paired. Lookups loop over all matching rows and keep the
 * values of the last one. When nothing matches they return defaults such as 0 or an empty string.
 */
package de.zensania.wwclient.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.zensania.wwclient.database.DatabaseHelper;
import de.zensania.wwclient.database.DatabaseManager;
import de.zensania.wwclient.model.Site;
import de.zensania.wwclient.utils.AppUtils;
import de.zensania.wwclient.utils.CryptoHelper;

public class SiteStore {

	
	/**
	 * @param vals
	 * @return id
	 */
	public long save(Context aContext, ContentValues vals) {
		// The URL lookup runs first and completes its own open and close. Example: if SITURL in
		// vals matches row 4, that row is updated and 4 is returned; otherwise the row is inserted
		// and insert's new row id, or -1 on error, is returned.
		long id = findIdByUrl(aContext, vals);
		long retid = 0;
		SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(aContext)).openDatabase();
		if (id > 0) {
			db.update("SIT", vals, "_id =? ", new String[] {String.valueOf(id)});
			retid = id;
		} else {
			retid = db.insert("SIT", null, vals);
		}
		DatabaseManager.getInstance(new DatabaseHelper(aContext)).closeDatabase();
		return retid;
	}
	

	/**
	 * Finds a enty by id
	 * @param siteId
	 * @return site
	 */
	public Site findById(Context aContext, long siteId) {
		// site.id is set to siteId even when no row matches, and in that case the other fields
		// keep the values Site starts with.
		Site site = new Site();
		CryptoHelper helper = new CryptoHelper();
		SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(aContext)).openDatabase();
		Cursor c = db.query("SIT", null, "_id =? ", 
				new String[] {String.valueOf(siteId)}, null, null, null);
		site.id = siteId;
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {			
			site.title = c.getString(c.getColumnIndex("SITTITLE"));
			site.changedDate = c.getInt(c.getColumnIndex("SITAENDAT"));
			site.active = c.getInt(c.getColumnIndex("SITAKTIV"));
			site.favorite = c.getInt(c.getColumnIndex("SITFAVORITE"));
			site.login = c.getString(c.getColumnIndex("SITLOGIN"));
			site.newDate = c.getInt(c.getColumnIndex("SITNEUDAT"));
			site.sort = c.getInt(c.getColumnIndex("SITSORT"));
			site.url = c.getString(c.getColumnIndex("SITURL"));
			site.password = c.getString(c.getColumnIndex("SITPASSWORD"));
			}
		// The stored password is decrypted here; findByUrl returns it as stored.
		site.password = helper.decrypt(site.password);
		c.close();
		DatabaseManager.getInstance(new DatabaseHelper(aContext)).closeDatabase();
		return site;
	}	

	
	/**
	 * Finds a site by url
	 * @param sitehost
	 * @return site
	 */
	public Site findByUrl(Context aContext, String sitehost) {
		Site site = new Site();
		SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(aContext)).openDatabase();
		Cursor c = db.query("SIT", null, "SITURL =? ", 
				new String[] {sitehost}, null, null, null);

		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			site.id = c.getLong(c.getColumnIndex("_id"));
			site.title = c.getString(c.getColumnIndex("SITTITLE"));
			site.changedDate = c.getInt(c.getColumnIndex("SITAENDAT"));
			site.active = c.getInt(c.getColumnIndex("SITAKTIV"));
			site.favorite = c.getInt(c.getColumnIndex("SITFAVORITE"));
			site.login = c.getString(c.getColumnIndex("SITLOGIN"));
			site.newDate = c.getInt(c.getColumnIndex("SITNEUDAT"));
			site.sort = c.getInt(c.getColumnIndex("SITSORT"));
			site.url = c.getString(c.getColumnIndex("SITURL"));
			site.password = c.getString(c.getColumnIndex("SITPASSWORD"));
			}
		c.close();
		DatabaseManager.getInstance(new DatabaseHelper(aContext)).closeDatabase();
		return site;
	}


	/**
	 * Finds the login by siteid
	 * @param long siteid
	 * @return String login
	 */
	public String getLogin(long aSiteid, Context aContext) {
		String login="";
		SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(aContext)).openDatabase();
		Cursor c = db.query("SIT", null, "_id =? ", 
				new String[] {String.valueOf(aSiteid)}, null, null, null);
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			// A null or empty SITLOGIN leaves the result as an empty string.
			if (!AppUtils.isNullOrEmpty(c.getString(c.getColumnIndex("SITLOGIN")))) {
				login = c.getString(c.getColumnIndex("SITLOGIN"));
			}
		}
		c.close();
		DatabaseManager.getInstance(new DatabaseHelper(aContext)).closeDatabase();
		return login;
	}


	/**
	 * Finds the id of the site by url
	 * @param vals values holding the url
	 * @return Id of site
	 */
	public long findIdByUrl(Context aContext, ContentValues vals) {
		SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(aContext)).openDatabase();
		long id=0;
		// vals.get returns an Object, so a missing SITURL key becomes the text "null" through
		// String.valueOf and is matched as such.
		Cursor c = db.query("SIT", null, "SITURL =? ", 
				new String[] {String.valueOf(vals.get("SITURL"))}, 
				null, null, null, null);
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			// Stays 0 when nothing matches, which makes save insert rather than update.
			id = c.getLong(c.getColumnIndex("_id"));
			}
		c.close();
		DatabaseManager.getInstance(new DatabaseHelper(aContext)).closeDatabase();
		return id;
	}
			

	/**
	 * Returns the title of the site, or its url when the title is empty.
	 * @param long id of the site
	 * @return Siteinfos.
	 */	
	public String getDisplayTitle(long id, Context aContext) {
		SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(aContext)).openDatabase();
		Cursor c = db.query("SIT", null, "_id =? ", 
				new String[] {String.valueOf(id)}, 
				null, null, null);
		String siteinfos = "";		
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			siteinfos= c.getString(c.getColumnIndex("SITTITLE"));
			// A null or empty title falls back to SITURL, so a site stored without a title is
			// shown by its URL.
			if(AppUtils.isNullOrEmpty(siteinfos)) siteinfos = c.getString(c.getColumnIndex("SITURL"));
			}
		c.close();
		DatabaseManager.getInstance(new DatabaseHelper(aContext)).closeDatabase();		
		return siteinfos;		
	}
		
			
		/**
		 * Delete a Site.
		 * @param long Site id.
		 */	
		public void delete(Context aContext, long id) {
			SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(aContext)).openDatabase();
			// Ids of zero or below delete nothing, yet the database is still opened and closed.
			if(id >0) {			
			db.delete("SIT", "_id =? ", 
					new String[] {String.valueOf(id)});
			}
			DatabaseManager.getInstance(new DatabaseHelper(aContext)).closeDatabase();
		}


	}
