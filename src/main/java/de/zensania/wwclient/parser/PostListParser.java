/*
 * Reads a bare JSON array of posts and rewrites every field of each post as decoded text, keeping
 * the result for getPosts. Decoding URL-decodes the value, strips tags through UrlUtils and
 * collapses line breaks. toMap then copies a fixed set of fields from one post and merges the
 * author name variants into post_author_name.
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

public class PostListParser
{
  /**
   * Null until the first parsePosts call, so getPosts returns null before any parse.
   */
  private JSONArray posts = null;
  private boolean ready = false;
  
  /**
   * Every value, numbers included, is put back as its decoded string, so after parsing all fields
   * are strings.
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
      // URL decoding also turns '+' into a space, so "a+b%21" becomes "a b!".
      res = URLDecoder.decode(str, "UTF-8");
      res = UrlUtils.stripTags(res);
      // Carriage returns are removed first, so that "a\r\n\r\nb" becomes "a\n\nb" and the next
      // step reduces it to "a\nb".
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
    // Only the keys in the cases below are kept, each as its string form.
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
            // The nickname is used only if no display name is stored yet. Because JSON key order
            // is not fixed, a later non-empty display name still overwrites it.
            if (!AppUtils.isNullOrEmpty(value) && !postMap.containsKey("post_author_name"))
            {
              postMap.put("post_author_name", value);
            }
            break;
          case "post_author_display_name":
            // A non-empty display name always wins, replacing any nickname stored earlier; an
            // empty one is ignored.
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
        // The response must be a JSON array itself; anything else leaves posts empty.
        posts = new JSONArray(responseText);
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
    // True when at least one post was read.
    return posts.length() > 0;
  }
  
}
