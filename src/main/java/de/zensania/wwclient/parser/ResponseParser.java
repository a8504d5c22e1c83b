/*
 * Reads the "response" string from a JSON reply and tells whether it equals the ping answer
 * "wpc_pong".
 */
package de.zensania.wwclient.parser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser
{
  
  public Map<String, Object> parseResponse(String data)
  {
    Map<String, Object> result = new HashMap<>();
    
    // Blank data, invalid JSON or a missing "response" key gives an empty map.
    if (data.trim().length() > 0)
    {
      try
      {
        JSONObject json = new JSONObject(data);
        result.put("response", json.getString("response"));
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    return result;
  }
  
  public boolean isPong(String data)
  {
    Map<String, Object> response = parseResponse(data);
    String res = (String) response.get("response");
    // A missing response gives null here, and so false.
    return (res != null && res.contentEquals("wpc_pong"));
    
  }
}
