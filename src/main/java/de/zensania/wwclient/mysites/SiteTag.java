package de.zensania.wwclient.mysites;

/**
 * Hilfsstruktur für das Tag einer Listenzeile und ihres Favoritenknopfes.
 */
public class SiteTag {
    /**
     * id is the row's _id; favorite is its SITFAVORITE value.
     */
    public long id;
    public int favorite;
}
