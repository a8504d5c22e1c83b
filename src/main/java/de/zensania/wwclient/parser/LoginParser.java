/*
 * Parses a login response into a JSONObject that parse keeps for getJson. toMap reduces any such
 * object to a "loggedin" string and a "capabilities" map of booleans.
 */
package de.zensania.wwclient.parser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginParser
{
  /**
   * Becomes an empty object at each parse, and stays empty if the text is empty or not valid JSON.
   */
  private JSONObject json = null;
  
  private JSONObject parseJson(String responseText)
  {
    json = new JSONObject();
    
    if (responseText.length() > 0)
    {
      try
      {
        json = new JSONObject(responseText);
      }
      catch (JSONException e)
      {
      }
    }
    
    return json;
  }
  
  private Map<String, Boolean> parseCapabilities(String data)
  {
    // A value that is empty or is not a JSON object yields an empty map.
    Map<String, Boolean> result = new HashMap<>();
    
    try
    {
      if (data.length() > 0)
      {
        JSONObject json = new JSONObject(data);
        Iterator<String> keys = json.keys();
        while (keys.hasNext())
        {
          String key = keys.next();
          // Only "1" and "true" count as true; any other value, such as "0" or "yes", maps to
          // false.
          String value = json.get(key).toString();
          
          // translate the string into a boolean
          if (value.contentEquals("1") || value.contentEquals("true"))
          {
            result.put(key, true);
          }
          else
          {
            result.put(key, false);
          }
        }
      }
    }
    catch (JSONException e)
    {
    }
    return result;
  }
  
  public Map<String, Object> toMap(JSONObject json)
  {
    Iterator<String> keys = json.keys();
    Map<String, Object> map = new HashMap<>();
    
    while (keys.hasNext())
    {
      String key;
      try
      {
        key = keys.next();
        String value = json.get(key).toString();
        switch (key)
        {
          case "loggedin":
            map.put(key, value);
            break;
          // The capabilities value is taken as text and parsed again as its own JSON object.
          case "capabilities":
            map.put(key, parseCapabilities(value));
            break;
          default:
            break;
        }
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    
    return map;
  }
  
  public JSONObject getJson()
  {
    return json;
  }
  
  public boolean parse(String responseText)
  {
    parseJson(responseText);
    // Invalid JSON and a valid object with no keys both return false.
    return (json.length() > 0);
  }
  
}
