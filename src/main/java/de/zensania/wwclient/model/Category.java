package de.zensania.wwclient.model;

/**
 * One category of a site
 */
public class Category implements Comparable {

	public long id = 0L;

	public long siteId = 0L;

	public String title = null;

	public String description = null;

	public int newDate = 0;

	public int onlineId = 0;

	public int parentId = 0;

	public String path = null;

	public String sort = null;

	public boolean selected = false;

	/**
	 * Categories with the same online ID count as equal,
	 * all others are ordered by their sort column
	 */
	@Override
	public int compareTo(Object theOtherCategory) {
		// Equal online IDs compare as 0. Otherwise the order follows sort as a string, so "10"
		// sorts before "9", and the online ID orders two with equal sort, so two different online
		// IDs never compare as 0.
		Category p = (Category) theOtherCategory;

		if ( p.onlineId == onlineId ) {
			return 0;
		} else if ( p.sort.equals(this.sort) ) {
			return onlineId < p.onlineId ? -1 : 1;
		} else {
			return p.sort.compareTo(this.sort) > 0 ? -1 : 1;
		}
	}
	
}
