/*
 * Reads a category list from the "kategories" entry of a JSON response and later stores each entry
 * for one site through CategoryDao. parse or parseCategories must run before saveCategories,
 * because saveCategories walks the categories field they fill. Each entry is mapped from JSON keys
 * to CAT columns, stamped with the site id and the current time, and saved. The saved ids and the
 * site id are then passed to removeMissing.
 */
package de.zensania.wwclient.parser;

import android.app.Activity;
import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.zensania.wwclient.dao.CategoryDao;
import de.zensania.wwclient.utils.AppUtils;

public class CategoryParser
{
  /**
   * Replaced by a fresh array at every parseCategories call.
   */
  private JSONArray categories = null;
  private boolean ready = false;
  /**
   * Stays 0 with the no-argument constructor, and in that case saveCategories stores nothing.
   */
  private long siteId = 0;
  
  public CategoryParser()
  {
  }
  
  public CategoryParser(long siteId)
  {
    this.siteId = siteId;
  }
  
  /**
   * Copies only the six listed keys, renamed to CAT columns, each value in its string form. An
   * entry with none of these keys yields empty values.
   */
  private ContentValues toValues(JSONObject json)
  {
    Iterator<String> keys = json.keys();
    ContentValues values = new ContentValues();
    
    while (keys.hasNext())
    {
      String key;
      try
      {
        key = keys.next();
        String value = json.get(key).toString();
        switch (key)
        {
          case "cat_ID":
            values.put("CATONLINE_ID", value);
            break;
          case "category_description":
            values.put("CATDESCRIPTION", value);
            break;
          case "cat_name":
            values.put("CATTITLE", value);
            break;
          case "category_parent":
            values.put("CATPARENT_ID", value);
            break;
          case "path_string":
            values.put("CATPATH", value);
            break;
          case "sort_string":
            values.put("CATSORT", value);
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
    
    return values;
  }
  
  
  public JSONArray parseCategories(String responseText)
  {
    categories = new JSONArray();
    
    if (responseText.length() > 0)
    {
      try
      {
        JSONObject json = new JSONObject(responseText);
        // The list is read as a string and parsed again. Any failure leaves categories as the
        // empty array created above.
        categories = new JSONArray(json.getString("kategories"));
        categories = AppUtils.sanitizeJsonStrings(categories);
      }
      catch (JSONException e)
      {
      }
    }
    
    return categories;
  }
  
  public void saveCategories(Activity activity)
  {
    // save categories
    CategoryDao dao = new CategoryDao();
    List<Long> categoryIds = new ArrayList<>();
    for (int i = 0; i < categories.length(); i++)
    {
      try
      {
        // get values from json and complete them with the sites id
        ContentValues values = toValues((JSONObject) categories.get(i));
        // Entries without any known key are skipped, and so is every entry when siteId is not
        // positive.
        if (values.size() > 0 && siteId > 0)
        {
          values.put("CATNEUDAT", AppUtils.currentTimeSeconds());
          values.put("CATSITID", siteId);
          
          categoryIds.add(dao.save(activity, values));
        }
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    
    // removeMissing runs only if at least one entry was saved, so an empty response leaves stored
    // categories alone.
    if (categoryIds.size() > 0 && siteId > 0)
    {
      dao.removeMissing(activity, categoryIds, siteId);
    }
  }
  
  public boolean parse(String postData)
  {
    parseCategories(postData);
    // True when the response held at least one category.
    return categories.length() > 0;
  }
  
}
