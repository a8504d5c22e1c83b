/*
 * Carries one stored site (address, login, flags and dates), along with a capability map that
 * starts empty rather than null.
 */
package de.zensania.wwclient.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of the SIT table, with the capabilities the site granted at login.
 */
public class Site {

	public long id = 0L;

	public String url = null;

	public String title = null;

	public String login = null;

	public String password = null;

	public int active = 0;

	public int favorite = 0;

	public int sort = 0;

	public int newDate = 0;

	public int changedDate = 0;

	public Map<String, Boolean> capabilities = new HashMap<String, Boolean>();

}
