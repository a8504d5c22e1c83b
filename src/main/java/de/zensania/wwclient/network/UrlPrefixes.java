/*
 * Schemes resolveUrl tries in order, the secure one first.
 */
package de.zensania.wwclient.network;

public final class UrlPrefixes
{
  public static final String[] prefixes = new String[] { "https://", "http://" };
}
