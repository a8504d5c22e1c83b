/*
 * Reads the post list from the "posts" entry of a response object, decodes each post's fields in
 * place, and keeps the array for getPosts. decodeText URL-decodes the text, strips tags and
 * reduces line breaks to single "\n". toMap copies a fixed set of fields from one post into an
 * ArrayMap, including post_category, and picks one author name from the variants sent.
 */
package de.zensania.wwclient.parser;

import android.support.v4.util.ArrayMap;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.zensania.wwclient.network.UrlUtils;
import de.zensania.wwclient.utils.AppUtils;

public class PostsResponseParser
{
  /**
   * Replaced at each parsePosts call and null before the first one.
   */
  private JSONArray posts = null;
  private JSONArray pending = null;
  private boolean ready = false;
  
  /**
   * Each post object is changed in place, with all its values turned into decoded strings, and
   * then put back at the same index.
   */
  private void decodePosts()
  {
    for (int i = 0; i < posts.length(); i++)
    {
      try
      {
        JSONObject post = (JSONObject) posts.get(i);
        Iterator<String> keys = post.keys();
        while (keys.hasNext())
        {
          String key = keys.next();
          String val = post.get(key).toString();
          post.put(key, decodeText(val));
        }
        posts.put(i, post);
      }
      catch (JSONException e)
      {
      }
    }
  }
  
  private String decodeText(String str)
  {
    String res = str;
    try
    {
      // For example, "Hello%2C+world" decodes to "Hello, world".
      res = URLDecoder.decode(str, "UTF-8");
      res = UrlUtils.stripTags(res);
      // After these two steps a run of blank lines becomes one "\n", so "a\r\n\r\nb" becomes
      // "a\nb".
      res = res.replaceAll("[\r]", "");
      res = res.replaceAll("[\n]+", "\n");
    }
    catch (UnsupportedEncodingException e)
    {
    }
    catch (IllegalArgumentException e)
    {
      // a lone % is no escape: the text stays as sent
    }
    return res;
  }
  
  public Map<String, String> toMap(JSONObject json)
  {
    Iterator<String> keys = json.keys();
    // Keys outside the cases below are dropped.
    Map<String, String> postMap = new ArrayMap<>();
    
    while (keys.hasNext())
    {
      String key;
      try
      {
        key = keys.next();
        String value = json.get(key).toString();
        
        switch (key)
        {
          case "ID":
            postMap.put("ID", value);
            break;
          case "post_title":
            postMap.put("post_title", value);
            break;
          case "post_content":
            postMap.put("post_content", value);
            break;
          case "post_date":
            postMap.put("post_date", value);
            break;
          case "post_modified":
            postMap.put("post_modified", value);
            break;
          case "featured_image":
            postMap.put("featured_image", value);
            break;
          case "featured_image_thumbnail":
            postMap.put("featured_image_thumbnail", value);
            break;
          case "featured_image_medium":
            postMap.put("featured_image_medium", value);
            break;
          case "featured_image_large":
            postMap.put("featured_image_large", value);
            break;
          case "featured_image_full":
            postMap.put("featured_image_full", value);
            break;
          case "post_author":
            postMap.put("post_author", value);
            break;
          // prefer .display_name over user_nicename if existant
          case "post_author_user_nicename":
            // The nickname fills post_author_name only when no display name was seen before it in
            // the iteration.
            if (!AppUtils.isNullOrEmpty(value) && !postMap.containsKey("post_author_name"))
            {
              postMap.put("post_author_name", value);
            }
            break;
          case "post_author_display_name":
            // An empty display name is skipped, so it never hides a nickname.
            if (!AppUtils.isNullOrEmpty(value))
            {
              postMap.put("post_author_name", value);
            }
            break;
          case "post_author_user_login":
            if (!AppUtils.isNullOrEmpty(value) && !postMap.containsKey("post_author_login"))
            {
              postMap.put("post_author_login", value);
            }
            break;
          case "post_status":
            postMap.put("post_status", value);
            break;
          // Copied as the string form of whatever value the post sent.
          case "post_category":
            postMap.put("post_category", value);
            break;
          default:
            break;
        }
      }
      catch (JSONException e)
      {
      }
    }
    
    return postMap;
  }
  
  
  public JSONArray getPosts()
  {
    return posts;
  }
  
  public JSONArray parsePosts(String responseText)
  {
    posts = new JSONArray();
    
    if (responseText.length() > 0)
    {
      try
      {
        // The "posts" value is read as a string and parsed again. A missing key or invalid JSON
        // leaves posts as the empty array.
        JSONObject json = new JSONObject(responseText);
        posts = new JSONArray(json.getString("posts"));
        decodePosts();
      }
      catch (JSONException e)
      {
      }
    }
    
    return posts;
  }
  
  public boolean parse(String postData)
  {
    parsePosts(postData);
    // True when the posts array has at least one entry.
    return posts.length() > 0;
  }
  
}
