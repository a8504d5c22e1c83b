/*
 * Shared helpers: one cookie store for all requests, tag stripping and URL normalization.
 */
package de.zensania.wwclient.network;

import java.net.CookieManager;

public class UrlUtils
{
  public static CookieManager cookieManager = new CookieManager();

  public static String stripTags ( String content )
  {
    // The match is non-greedy, so "<b>hi</b>" becomes "hi"; the dot skips newlines, so a tag
    // spanning lines stays.
    String stripped = content.replaceAll( "\\<.*?\\>", "" );
    return ( stripped );
  }

  public static String normalizeUrl ( String url )
  {
    url = url.trim();

    if ( url.length() > 2 && String.valueOf ( url.charAt ( url.length() - 1 ) ).contentEquals ( "/" ) )
    {
      url = url.substring ( 0, url.length() - 1 );
    }

    if ( url.indexOf( "http://" ) != 0 &&
         url.indexOf( "https://" ) != 0 )
    {
      url = "http://" + url;
    }

    return ( url );
  }
}
