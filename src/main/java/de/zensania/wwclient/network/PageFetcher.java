/*
 * Fetches a page body with a 3-second connect timeout, or logs in to a site by handing its URL and
 * credentials to WpAuthenticator.
 */
package de.zensania.wwclient.network;

import de.zensania.wwclient.model.Site;

import java.net.URLConnection;

public class PageFetcher
{
  public String fetchPage ( String url )
  {
    HttpRequest request = new HttpRequest();
    URLConnection connection = request.open( url, 3000 );
    String content = null;

    if ( connection != null )
    {
      content = request.readResponse ( connection );
    }
    
    // The result is null when no connection opened and "" when reading failed.
    return ( content );
  }

  public boolean login ( Site site )
  {
    WpAuthenticator auth = new WpAuthenticator();
    auth.setCredentials( site.url, site.login, site.password );
    return ( auth.authenticate ( site ) );
  }
}
