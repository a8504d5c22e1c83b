/*
 * Checks whether a site has a logged-in session and logs in when it does not, through commands of
 * the site's admin-ajax extension. A check sends cookies from the shared store and reads JSON
 * whose "loggedin" value and "capabilities" map are applied to the site. A login posts the Base64
 * credentials as one form field. authenticate works on model.Site with a GET through open, while
 * ensureLogin works on articles2.Site with a POST.
 */
package de.zensania.wwclient.network;

import android.util.Base64;

import de.zensania.wwclient.model.Site;
import de.zensania.wwclient.parser.LoginParser;
import de.zensania.wwclient.utils.AppUtils;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class WpAuthenticator
{
  private String    username        = null;
  private String    password        = null;
  private String    baseUrl         = null;
  public Map<String, Boolean> capabilityFlags = null;

  private void performLogin ( String url, String login, String password )
  {
    url += "/wp-admin/admin-ajax.php?action=exec_wp_android_client&cmd=wpc_login";
    HttpRequest http = new HttpRequest();
    String auth = login + ":" + password;
    // "login:password" is encoded without line breaks, e.g. "a:b" becomes "YTpi"; getBytes uses
    // the platform charset.
    http.addFormField( "USER_AUTH", new String ( Base64.encode( auth.getBytes(), Base64.NO_WRAP ) ) );
    // The login's outcome is judged by the session check that callers run afterwards, not here.
    http.post( url, 3000 );
    http.getResponse();
  }

  private boolean checkSession ( Site site )
  {
    boolean success = false;
    String url = site.url + "/wp-admin/admin-ajax.php?action=exec_wp_android_client&cmd=wpc_check_user";
    HttpRequest http = new HttpRequest();

    http.addCookies ( site.url );
    URLConnection conn = http.open( url, 3000 );

    // no connection could be opened (e.g. the device is offline)
    if ( conn == null )
    {
      return ( success );
    }

    String content = http.readResponse ( conn );
    LoginParser parser = new LoginParser();

    if ( parser.parse ( content ) )
    {
      Map<String, Object> mapping = parser.toMap ( parser.getJson () );

      // The value must be the string "1"; a number 1 or "true" counts as logged out.
      if ( "1".equals ( mapping.get ( "loggedin" ) ) )
      {
        success = true;
      }

      // Copied even when not logged in, overwriting matching keys in site.capabilities and keeping
      // the others.
      if ( mapping.containsKey( "capabilities" ) )
      {
        for ( Map.Entry<String, Object> flag : ((HashMap<String, Object>) mapping.get ( "capabilities" )).entrySet() )
        {
          ( (Map) site.capabilities ).put ( flag.getKey (), flag.getValue () );
        }
      }
    }

    return ( success );
  }

  private boolean checkServerSession ( de.zensania.wwclient.articles2.Site site )
  {
    boolean success = false;
    String url = site.url + "/wp-admin/admin-ajax.php?action=exec_wp_android_client&cmd=wpc_check_user";
    HttpRequest http = new HttpRequest();

    http.addCookies ( site.url );
    http.post( url, 3000 );

    String content = http.getResponse();
    LoginParser parser = new LoginParser();

    if ( parser.parse ( content ) )
    {
      Map<String, Object> mapping = parser.toMap ( parser.getJson () );

      if ( "1".equals ( mapping.get ( "loggedin" ) ) )
      {
        success = true;
      }

      if ( mapping.containsKey( "capabilities" ) )
      {
        for ( Map.Entry<String, Object> flag : ((HashMap<String, Object>) mapping.get ( "capabilities" )).entrySet() )
        {
          ( (Map) site.permissions ).put ( flag.getKey (), flag.getValue () );
        }
      }
    }

    return ( success );
  }

  public void ensureLogin ( de.zensania.wwclient.articles2.Site site )
  {
    // Logs in only when the first check fails, then checks again to refresh site.permissions;
    // neither result is returned.
    if ( ! checkServerSession ( site ) )
    {
      performLogin ( site.url, site.login, site.password );
      checkServerSession ( site );
    }
  }

  public void setCredentials ( String url, String login, String password )
  {
    baseUrl = url;
    username = login;
    this.password = password;
  }

  public boolean authenticate ( Site site )
  {
    boolean success = true;

    // Missing credentials fail at once without any network call.
    if ( AppUtils.isNullOrEmpty ( site.login ) ||
         AppUtils.isNullOrEmpty ( site.password ) ||
         AppUtils.isNullOrEmpty ( site.url ) )
    {
      success = false;
    }
    else
    {
      // A live session returns true at once; otherwise one login is tried and a second check
      // decides the result.
      if ( ! checkSession( site ) ) // no active session
      {
        performLogin( site.url, site.login, site.password );
        
        if ( ! checkSession( site ) )
        {
          success = false;
        }
      }
    }

    return ( success );

  }
}
