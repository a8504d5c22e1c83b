package de.zensania.wwclient.navigation;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.view.MenuItem;

import de.zensania.wwclient.R;
import de.zensania.wwclient.database.DatabaseHelper;
import de.zensania.wwclient.database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the favorite submenu in step with SIT rows whose SITFAVORITE is 1, across repeated
 * populate calls.
 */
public class FavoriteMenuBuilder {

	private android.support.v7.app.AppCompatActivity activity = null;
	
	private int itemOrder = 1;
	
	private Menu menu = null;
	
	private MenuItem favoriteItem = null;
	
	private int menuGroupId = 0;

	/**
	 * Ids of the items this builder added, used to find stale entries on the next populate.
	 */
	private List<Integer> addedItemIds = new ArrayList<Integer>(); 
	
	/**
	 * Construct a new FavoriteMenuBuilder
	 * @param anActivity
	 */
	public FavoriteMenuBuilder(android.support.v7.app.AppCompatActivity anActivity ) {
		activity = anActivity;
	}

	/**
	 * Will return the first string, when not empty
	 * if first is empty, the second is returned
	 * @param firstString
	 * @param secondString
	 * @return first or second
	 */
	private String firstNonEmpty(String firstString, String secondString) {
		// firstString must not be null; populate turns a null title into "" before calling.
		return firstString.length() > 0 ? firstString : secondString;
	}
	
	/**
	 * Removes the not existing menu items
	 * @param itemsToDelete the list of items, who needs to be deleted
	 */
	private void removeStaleItems(List<Integer> itemsToDelete) {
		for (Integer itemId : itemsToDelete) {
			// indexOf gives an int, so this removes by position. Every id here comes from a copy
			// of addedItemIds, so the index is never -1.
			addedItemIds.remove(addedItemIds.indexOf(itemId));
			favoriteItem.getSubMenu().removeItem(itemId);
		}
	}	

	
	/**
	 * Populates the MenuItems
	 * @param menu
	 * @param menuGroupId
	 */
	public void populate(Menu menu, int menuGroupId) {

		this.menu = menu;
		this.menuGroupId = menuGroupId;

		favoriteItem = this.menu.findItem(R.id.navigation_drawer_menu_favorite);	
		
		// Get all favorites
		SQLiteDatabase db = DatabaseManager.getInstance(new DatabaseHelper(activity)).openDatabase();
		Cursor c = db.query("SIT", null, "SITFAVORITE = ?", 
				new String[] {"1"}, null, null, "SITURL ASC ");

		// Starts with every previously added id. Ids that are still favorites are struck out in
		// the loop, leaving only the stale ones.
		List<Integer> deleteList = new ArrayList<Integer>(addedItemIds);
		
		int position = 0;
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {			
			// Menu order follows SITURL ascending, starting at 1.
			position++;
			int id = c.getInt(c.getColumnIndex("_id"));
			String url = c.getString(c.getColumnIndex("SITURL"));
			String title = c.getString(c.getColumnIndex("SITTITLE"));
			if (title == null) title = "";
			// indexOf returns an int, so remove works by index, not by the boxed value.
			if (deleteList.indexOf(id) >= 0) deleteList.remove(deleteList.indexOf(id));
			// Items that already exist only get their title refreshed; they keep the position they
			// were added with.
			if (favoriteItem.getSubMenu().findItem(id) == null) {
				favoriteItem.getSubMenu().add(this.menuGroupId, id, position, firstNonEmpty(title, url));
				addedItemIds.add(id);
			} else {
				favoriteItem.getSubMenu().findItem(id).setTitle(firstNonEmpty(title, url));
			}
			
		}
		c.close();
		DatabaseManager.getInstance(new DatabaseHelper(activity)).closeDatabase();
		removeStaleItems(deleteList);
	}
}
