/*
 * Carries one stored post between the ART table and the editor: id is the local row id, and
 * onlineId is the post's id on its site.
 */
package de.zensania.wwclient.model;

/**
 * One row of the ART table as the editor handles it.
 */
public class Post {

	public long id = 0L;

	public int onlineId = 0;

	public long siteId = 0L;

	public String title = null;

	public String content = null;

	public String status = null;

	public String author_login = null;

	/**
	 * changed, deleted or not_changed; null counts as not_changed.
	 */
	public String imageState = null;

	public String imagePath = null;

	public String thumbnailPath = null;

	/**
	 * Comma-separated online ids of the post's categories.
	 */
	public String categoryIds = null;

}
