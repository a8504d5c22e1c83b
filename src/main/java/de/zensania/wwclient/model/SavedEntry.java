/*
 * Holds one SAV row as read by SavedDao.getSaved; id stays 0 unless set.
 */
package de.zensania.wwclient.model;

public class SavedEntry {

	public long id = 0L;

	public String url = null;

	public int onlineId = 0;

	public String title = null;

	public String description = null;

	public int updateDate = 0;

	public int validDate = 0;

}
