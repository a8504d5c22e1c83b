/*
 * Reads a site list from the "SITELIST" entry of a response and maps a single site object onto SAV
 * column names as ContentValues. parse stores the sanitised array for getSites, and toValues
 * converts one entry for the caller to store.
 */
package de.zensania.wwclient.parser;

import android.content.ContentValues;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.zensania.wwclient.utils.AppUtils;

public class SiteParser
{
  /**
   * Null until a parse, and replaced by a new array at each one.
   */
  private JSONArray sites = null;
  
  public ContentValues toValues(JSONObject json)
  {
    ContentValues values = new ContentValues();
    Iterator<String> keys = json.keys();
    
    while (keys.hasNext())
    {
      String key;
      try
      {
        key = keys.next();
        String value = json.get(key).toString();
        
        // Each SIT key is renamed to its SAV column, for example SITTITLE to SAVTITLE. Other keys
        // are dropped, and all values become strings.
        switch (key)
        {
          case "SITID":
            values.put("SAVONLINE_ID", value);
            break;
          case "SITTITLE":
            values.put("SAVTITLE", value);
            break;
          case "SITDESC":
            values.put("SAVDESC", value);
            break;
          case "SITURL":
            values.put("SAVURL", value);
            break;
          case "SITUPDDAT":
            values.put("SAVUPDDAT", value);
            break;
          case "SITVALIDDAT":
            values.put("SAVVALIDDAT", value);
            break;
          default:
            break;
        }
      }
      catch (JSONException e)
      {
      }
    }
    
    return values;
  }
  
  public JSONArray getSites()
  {
    return sites;
  }
  
  public JSONArray parseSites(String responseText)
  {
    sites = new JSONArray();
    
    if (responseText.length() > 0)
    {
      try
      {
        JSONObject json = new JSONObject(responseText);
        // A missing key or invalid JSON leaves sites as an empty array.
        sites = new JSONArray(json.getString("SITELIST"));
      }
      catch (JSONException e)
      {
      }
    }
    
    return sites;
  }
  
  public boolean parse(String postData)
  {
    parseSites(postData);
    // Sanitising happens only here, so parseSites on its own returns the array without it.
    sites = AppUtils.sanitizeJsonStrings(sites);
    
    return sites.length() > 0;
  }
  
}
