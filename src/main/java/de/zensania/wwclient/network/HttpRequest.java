/*
 * Sends HTTP requests for the client: open connects a URL, optionally trying scheme prefixes and
 * pinging the server-side extension, and readResponse drains a connection into one string. post
 * sends a multipart form made of files and text fields. Headers, form fields and file fields are
 * collected by the add methods and applied only when open or post runs, so they must be added
 * first. The connection, error and response fields are overwritten by each call, so one instance
 * serves one request at a time and getError reports the most recent failure as a short name.
 */
package de.zensania.wwclient.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import de.zensania.wwclient.parser.ResponseParser;
import de.zensania.wwclient.utils.AppUtils;
import de.zensania.wwclient.utils.WWApp;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieStore;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

public class HttpRequest
{
  /**
   * Holds the connection of the latest attempt; tryConnect and post replace it, and open sets it
   * to null when any step fails.
   */
  private URLConnection     connection          = null;
  /**
   * Holds an exception's simple name or a fixed marker; a later success never clears it.
   */
  private String            error               = null;
  private boolean           autoPrefix          = false;
  private boolean           requireExtension    = false;
  private String            currentUrl          = null;
  private Map<String, String> headers           = new HashMap<>();
  /**
   * Keys are unique, so adding the same field twice keeps only the last value.
   */
  private Map<String, String> formFields        = new HashMap<> ();
  private Map<String, String> fileFields        = new HashMap<> ();
  private String            boundary            = null;
  private DataOutputStream  output              = null;
  private boolean           closed              = false;
  private String            response            = null;

  public HttpRequest()
  {
    // The boundary must not occur inside any part; the current time in milliseconds makes it
    // differ per instance, e.g. 12345 gives "===12345===".
    boundary = "===" + System.currentTimeMillis() + "===";
  }

  // Tries the URL as given, then with each scheme prefix; returns "" if none connects
  private String resolveUrl( String url, int timeout )
  {
    // Drops one trailing slash only when the URL is longer than two characters, so "abc/" becomes
    // "abc" while "a/" is kept.
    if ( url.length() > 2 && String.valueOf ( url.charAt ( url.length() - 1 ) ).contentEquals( "/" ) )
    {
      url = url.substring ( 0, url.length() - 1 );
    }

    if ( ! tryConnect ( url, timeout ) )
    {
      for ( String prefix : UrlPrefixes.prefixes )
      {
        String newUrl = prefix + url;

        if ( tryConnect ( newUrl, timeout ) )
        {
          url = newUrl;
          return ( url );
        }
      }

      // The empty string tells open that no variant connected; error then holds the last attempt's
      // failure.
      url = "";
    }

    return ( url );
  }

  private void writeFormPart ( String name, String value ) throws IOException
  {
    try
    {
      // Every part begins with CRLF and the boundary line, which is why post ends the body with
      // CRLF and the closing boundary.
      output.writeBytes( "\r\n--" + boundary + "\r\n" );
      output.writeBytes( "Content-Disposition: form-data; name=\"" + name + "\"\r\n" );
      output.writeBytes( "Content-Type: text/plain; charset=UTF-8\r\n" );
      output.writeBytes( "Content-Transfer-Encoding: 8bit\r\n" );
      output.writeBytes( "\r\n" );
      // writeBytes keeps only the low byte of each char, so only the value is encoded as UTF-8.
      output.write( value.getBytes( "UTF-8" ) );
      output.flush();
    }
    catch ( IOException e )
    {
      e.printStackTrace();
      throw e;
    }
  }

  // Pings the server-side plugin to check that it is installed
  private boolean verifyExtension ( String url, int timeout )
  {
    boolean success = false;
    String pingUrl = url + "/wp-admin/admin-ajax.php?action=exec_wp_android_client&cmd=wpc_ping";
    // tryConnect replaces the connection field with the ping connection, so the caller's page
    // connection is saved here and restored below.
    URLConnection requested = connection;

    if ( tryConnect( pingUrl, timeout ) )
    {
      String content = readResponse ( connection );

      // An empty body or a bare "0" is taken to mean the extension is absent; any other body is
      // judged by ResponseParser.isPong.
      if ( content.length() == 0 || content.contentEquals ( "0" ) )
      {
        this.error = "WWClientExtensionNotInstalledException";
        success = false;
      }
      else
      {
        ResponseParser parser = new ResponseParser();
        success = parser.isPong ( content );
      }
    }

    // Restored on both paths so open returns the connection to the page rather than to the ping.
    connection = requested;
    return ( success );
  }

  private void writeFile ( String field, String fileName ) throws IOException
  {
    File file = new File( fileName );

    // A missing file is skipped without an error, so post still goes on without that part.
    if ( ! file.exists() )
    {
      return;
    }

    String name = file.getName();

    try
    {
      FileInputStream fileStream = new FileInputStream( file );
      output.writeBytes( "\r\n--" + boundary + "\r\n" );
      output.writeBytes( "Content-Disposition: form-data; name=\"" + field + "\";filename=\"" + name + "\"\r\n" );
      output.writeBytes( "Content-Type: application/octet-stream\r\n" );
      output.writeBytes( "Content-Transfer-Encoding: binary\r\n" );
      output.writeBytes( "\r\n" );

      int bytesRead;
      byte[] data = new byte[4096];

      // Copies in 4096-byte chunks until read returns -1, so the whole file is never held in
      // memory.
      while ( ( bytesRead = fileStream.read ( data ) ) != -1 )
      {
        output.write( data, 0, bytesRead );
      }

      fileStream.close();
    }
    catch ( IOException e )
    {
      e.printStackTrace();
      throw e;
    }
  }

  private boolean tryConnect( String url, int timeout )
  {
    boolean success = true;
    
    try
    {
      connection = new URL( url ).openConnection();
      // Custom headers are set after this, so a header named User-Agent replaces this value.
      connection.setRequestProperty ( "User-Agent", "WWClient/1.0" );

      for ( Map.Entry<String, String> header : headers.entrySet () )
      {
        connection.setRequestProperty ( header.getKey (), header.getValue () );
      }
      
      connection.setConnectTimeout( timeout );
      connection.connect();
    }
    catch ( SSLHandshakeException e )
    {
      error = e.getClass().getSimpleName();
      success = false;
    }
    catch ( MalformedURLException e )
    {
      error = e.getClass().getSimpleName();
      success = false;
    }
    catch ( IOException e )
    {
      // Any other I/O failure, including a connect timeout, is reported as this plain marker
      // rather than its subclass name.
      error = "IOException";
      success = false;
    }

    return ( success );
  }

  public String getCurrentUrl ()
  {
    return ( this.currentUrl );
  }

  public String readResponse ( URLConnection con )
  {
    // Stays "" when reading fails, so the result alone cannot tell an empty body from a read
    // error.
    String content = "";
    StringBuffer response = new StringBuffer();
    
    try
    {
      BufferedInputStream io = new BufferedInputStream ( con.getInputStream() );
      BufferedReader reader = new BufferedReader ( new InputStreamReader ( io ) );
      String line = null;
      
      while ( ( line = reader.readLine() ) != null )
      {
        // readLine strips line ends and they are not added back, so a body "a\nb" comes back as
        // "ab".
        response.append( line );
      }
      
      reader.close();
      content = response.toString();
    }
    catch ( IOException e )
    {
      e.printStackTrace();
    }
    
    return ( content );
  }

  public URLConnection open( String url, int timeout )
  {
    // When offline, isNetworkAvailable has set error and the held connection is returned
    // unchanged, which is null for a fresh instance.
    if ( ! isNetworkAvailable() )
    {
      return ( this.connection );
    }
    
    if ( autoPrefix )
    {
      // resolveUrl may return a prefixed URL; that form is what the extension ping and currentUrl
      // use.
      url = resolveUrl ( url, timeout );
      
      if ( url.length() == 0 )
      {
        connection = null;
        return ( connection );
      }
    }
    else
    {
      if ( ! tryConnect( url, timeout ) )
      {
        connection = null;
        return ( connection );
      }
    }

    // Runs only after a successful connect and pings using the resolved URL as its base.
    if ( requireExtension && !verifyExtension ( url, timeout ) )
    {
      connection = null;
      return ( connection );
    }

    // Set only when every step succeeded, so after a failure it keeps its previous value.
    this.currentUrl = url;
    return ( this.connection );
  }
  
  public void addCookies ( String url )
  {
    try
    {
      CookieStore cookies = UrlUtils.cookieManager.getCookieStore();
      // Looks up cookies in the shared store for this URI and joins them with "; " into one header
      // value.
      String cookieData = TextUtils.join ( "; ", cookies.get ( new URI( url ) ) );
      
      if ( ! AppUtils.isNullOrEmpty ( cookieData ) )
      {
        // Stored as a header, so it affects the next open or post, not a connection already made.
        this.addHeader ( "Cookie", cookieData );
      }
    }
    catch ( URISyntaxException e ) {}
  }

  public void addHeader ( String field, String value )
  {
    headers.put(field, value);
  }

  public void setAutoPrefix ( boolean autoPrefix )
  {
    this.autoPrefix = autoPrefix;
  }

  public String getError ()
  {
    return ( error );
  }

  public void addFormField ( String field, String value )
  {
    formFields.put ( field, value );
  }

  public void setRequireExtension ( boolean requireExtension )
  {
    this.requireExtension = requireExtension;
  }

  public String getResponse ()
  {
    return response;
  }

  public void addFileField ( String name, String fileName )
  {
    this.fileFields.put ( name, fileName );
  }
  
  public boolean post( String url, int timeout )
  {
    boolean status = true;

    try
    {
      connection = new URL( url ).openConnection();
      connection.setUseCaches( false );
      connection.setDoInput( true );
      connection.setDoOutput( true );
      connection.setConnectTimeout( timeout );

      connection.setRequestProperty ( "User-Agent", "WWClient/1.0" );
      connection.setRequestProperty( "Connection", "Keep-Alive" );
      connection.setRequestProperty( "Cache-Control", "no-cache" );
      // The boundary declared here must match the one written between the parts below.
      connection.setRequestProperty( "Content-Type", "multipart/form-data;boundary=" + this.boundary );

      for ( Map.Entry<String, String> header : headers.entrySet() )
      {
        connection.setRequestProperty ( header.getKey (), header.getValue () );
      }

      // getOutputStream connects, so every request property must be set before this line.
      this.output = new DataOutputStream( connection.getOutputStream() );

      // Files are written before text fields; within each group the order follows the HashMap and
      // is not fixed.
      for ( Map.Entry<String, String> file : fileFields.entrySet() )
      {
        writeFile( file.getKey(), file.getValue () );
      }

      for ( Map.Entry<String, String> field : formFields.entrySet() )
      {
        writeFormPart( field.getKey(), field.getValue() );
      }

      output.writeBytes( "\r\n" );
      output.writeBytes( "--" + boundary + "--\r\n" );
      output.flush();
      output.close();

      // Reading the input stream completes the exchange; an HTTP error status surfaces here as an
      // IOException, which sets error and returns false.
      InputStream input = new BufferedInputStream( connection.getInputStream() );
      BufferedReader reader = new BufferedReader( new InputStreamReader( input ) );
      String line;
      StringBuilder result = new StringBuilder();

      while ( (line = reader.readLine() ) != null)
      {
        result.append(line);
      }

      reader.close();
      input.close();
      // Lines are joined without line ends; response keeps its previous value when post fails.
      this.response = result.toString();
    }
    catch ( SSLHandshakeException e )
    {
      error = e.getClass().getSimpleName();
      status = false;
    }
    catch ( MalformedURLException e )
    {
      error = e.getClass().getSimpleName();
      status = false;
    }
    catch ( IOException e )
    {
      error = e.getClass().getSimpleName();
      status = false;
    }
    
    return ( status );
  }

  public boolean isNetworkAvailable ()
  {
    ConnectivityManager manager = (ConnectivityManager) WWApp.getAppContext().getSystemService ( Context.CONNECTIVITY_SERVICE );
    NetworkInfo info = manager.getActiveNetworkInfo ();
    boolean success = info != null && info.isConnected ();
    
    if ( ! success )
    {
      // Only the offline case touches error; a success leaves any earlier error in place.
      this.error = "NetworkIsOffException";
    }
    
    return ( success );
  }
}
